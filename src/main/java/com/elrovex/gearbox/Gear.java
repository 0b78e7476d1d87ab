/*
 * Holds a gear's descriptive fields plus static helpers that read a gear folder's data.xml, locate
 * folders on external storage and pack a gear into a .cog archive for upload. gearToCog copies the
 * folder to a temp location and blanks the online id and settings in that copy through
 * clearXmlSettings. It then zips the copy into the saved folder.
 */
package com.elrovex.gearbox;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Gear {
	public String gearid;
	public String onlineid;
	public String name;
	public String description;
	public String author;
	
	public Gear(String gearid, String onlineid, String name, String description, String author) {
		this.gearid = gearid;
		this.onlineid = onlineid;
		this.name = name;
		this.description = description;
		this.author = author;
	}
	
	/**
	 * Each direct child of the document's first node becomes a map entry from its node name to its
	 * text; whitespace between elements shows up as #text entries, and a repeated name keeps the
	 * last value. Any read or parse failure is printed, and the map built so far, usually empty,
	 * is returned.
	 */
	public static HashMap<String, String> getXmlData(File gearFolder) {
		HashMap<String, String> cogMap = new HashMap<String, String>();
     	File initFile = new File(gearFolder, "data.xml");
     	try {
			FileInputStream in = new FileInputStream(initFile);
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = builder.parse(in);
			in.close();
			NodeList gearNodes = doc.getFirstChild().getChildNodes();
			for(int j = 0; j< gearNodes.getLength(); j++)
				cogMap.put(gearNodes.item(j).getNodeName(),gearNodes.item(j).getTextContent());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return cogMap;
     	
	}
	
	/**
	 * These paths are built from a fixed package directory on external storage, not from the
	 * context's package name.
	 */
	public static File getFolder(String gearId) {
		return new File(Environment.getExternalStorageDirectory(), "com.elrovex.gearbox/gears/" + gearId);
	}

	public static File getTempFolder() {
		return new File(Environment.getExternalStorageDirectory(), "com.elrovex.gearbox/tmp/");
	}
	
	public static File gearToCog(File gearFolder) {
		// The temp copy is named after the gear folder, so the archive becomes saved/<folder
		// name>.cog.
		File tempFolder = new File(getTempFolder(), gearFolder.getName());
		File cogFile = null;
		//Copy the contents of the gear to tmp directory. 
		try {
			Utils.copyDirectory(gearFolder, tempFolder);
	    	//Now that we have a tmp directory we started, delete all the settings and online id from
	    	//it's xml data file.
	    	clearXmlSettings(new File(tempFolder, "data.xml"));
	    	//Now to zip it up and save it in the 'saved' folder to be uploaded.
	    	cogFile = new File(Environment.getExternalStorageDirectory(), "com.elrovex.gearbox/saved/" + gearFolder.getName() + ".cog");
			Utils.zipDirectory(tempFolder, cogFile);
		} catch (IOException e) {
			e.printStackTrace();
			// On any failure the result is null, which UploadCogTask treats as a failed upload;
			// the temp folder is deleted either way.
			cogFile = null;
		}
    	//Delete the tmp folder here.
    	Utils.deleteDir(tempFolder);	
		return cogFile;
	}
		
        /**
         * Blanks the first onlineid element and every child of the first settings element, then
         * writes the DOM back over the same file. A missing element makes item(0) null and throws;
         * every exception is wrapped as IOException, so gearToCog returns null.
         */
        private static void clearXmlSettings(File xmlDataFile) throws IOException {
        	try {
		    	DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		    	DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		    	Document doc = docBuilder.parse(xmlDataFile);
		    	doc.getElementsByTagName("onlineid").item(0).setTextContent("");
		    	Node settings = doc.getElementsByTagName("settings").item(0);
		    	NodeList settingsNodes = settings.getChildNodes();
		    	for(int i = 0; i < settingsNodes.getLength(); i++) {
		    		settingsNodes.item(i).setTextContent("");
		    	}
		    	TransformerFactory factory = TransformerFactory.newInstance();
		    	Transformer transformer = factory.newTransformer();
		    	DOMSource source = new DOMSource(doc);
		    	StreamResult result = new StreamResult(xmlDataFile);
		    	transformer.transform(source, result);
        	} catch (Exception e) {
        	    throw new IOException(e);
        	}
    	
    }
	
	
}
