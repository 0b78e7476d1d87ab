/*
 * Loads a gear's data.xml into an editing screen and writes the edits back when the activity is
 * destroyed. onCreate parses the file, fills the name, description and regex fields, and builds
 * one label/field row per TextBox or PassBox child of the settings element, decrypting PassBox
 * values with Crypto. save re-reads the file, overwrites those three elements, mirrors them into
 * the database through DbHelper, then rebuilds the settings element from the rows, encrypting
 * password rows again. Between load and save the rows in settingsLayout are the only record of the
 * settings, so their order and structure decide what gets written.
 */
package com.elrovex.gearbox;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrovex.crypt.Crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GearSettingsActivity extends Activity {
	/**
	 * Holds only rows built by addTextBox; save casts every child back to a LinearLayout with a
	 * label at index 0 and a field at index 1.
	 */
	LinearLayout settingsLayout;
	String gearid;
	File datafile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gearsettings);
		settingsLayout = (LinearLayout) findViewById(R.id.settings_list);
		gearid = getIntent().getStringExtra("gearid");
		File gearFolder = Gear.getFolder(gearid);
		// Without a gear id or an existing folder there is nothing to edit, so the activity closes
		// before any parsing.
		if (gearid == null || !gearFolder.exists()) {
			finish();
			return;
		}
		datafile = new File(gearFolder, "data.xml");
		try {
			FileInputStream in = new FileInputStream(datafile);
		
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = builder.parse(in);
			in.close();
			// Each tag is read from its first occurrence only.
			String name = doc.getElementsByTagName("name").item(0).getTextContent();
			setTitle(name);
			setEditText(R.id.et_name, name);
			setEditText(R.id.et_descrip, doc.getElementsByTagName("description").item(0).getTextContent());
			setEditText(R.id.et_regex, doc.getElementsByTagName("regex").item(0).getTextContent());

			NodeList settingsNodes = doc.getElementsByTagName("settings").item(0).getChildNodes();
			// Whitespace text between elements matches neither name and is skipped, so only
			// TextBox and PassBox elements become rows, in file order.
			for (int i = 0; i < settingsNodes.getLength(); i++) {
				Node currentNode = settingsNodes.item(i);
				if (currentNode.getNodeName().equals("TextBox")) {
					addTextBox(currentNode.getAttributes().getNamedItem("id").getNodeValue(), currentNode.getTextContent(), false);
				}
				else if (currentNode.getNodeName().equals("PassBox")) {
					// The plain text goes into a masked field; save encrypts it again before
					// writing.
					String pass = Crypto.decryptString(currentNode.getTextContent());
					addTextBox(currentNode.getAttributes().getNamedItem("id").getNodeValue(), pass, true);
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		TextView view_back = (TextView)findViewById(R.id.view_back);
		view_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
	}
	
	/**
	 * Takes a String, so the call in onCreate picks this overload and writes to the back view:
	 * name "Mail" shows "Mail Settings".
	 */
	private void setTitle(String name)  
    {  
		TextView tv = (TextView)findViewById(R.id.view_back);  
        tv.setText(name + " Settings");  
    }
	
	private void setEditText(int id, String text) {
		EditText editText = (EditText) findViewById(id);
		editText.setText(text);
	}

	private String getEditText(int id) {
		EditText editText = (EditText) findViewById(id);
		return editText.getText().toString();
	}
	
	/**
	 * Label weight 1 and field weight 2 out of a sum of 3, with zero base widths, give the label a
	 * third of the row and the field two thirds. The label text is the setting id, which save
	 * writes back as the id attribute.
	 */
	private void addTextBox(String id, String initialText, boolean password) {
		TextView tv = new TextView(this);
		tv.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		tv.setText(id);
		EditText et = new EditText(this);
		et.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
		et.setText(initialText);
		if (password) {
			// save compares against exactly this flag combination to tell password rows from plain
			// ones.
			et.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		ll.setWeightSum(3);
		ll.addView(tv);
		ll.addView(et);
		settingsLayout.addView(ll);
	}

	@Override
	protected void onDestroy() {
		save();
		super.onDestroy();
	}

	private void save() {

	      try {
	         DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
	         DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
	         // Parses the file again instead of keeping the loaded document, so elements this
	         // screen does not edit are carried over unchanged.
	         Document doc = docBuilder.parse(datafile);
	        
	         String name = getEditText(R.id.et_name);
	         String regex = getEditText(R.id.et_regex);
	         String description = getEditText(R.id.et_descrip);

	         doc.getElementsByTagName("name").item(0).setTextContent(name);
	         doc.getElementsByTagName("regex").item(0).setTextContent(regex);
	         doc.getElementsByTagName("description").item(0).setTextContent(description);
	         
	         DbHelper mDbHelper = new DbHelper(this);
	         mDbHelper.open();
	         // Keeps the database copy of name, regex and description in step with the XML.
	         mDbHelper.updateGear(gearid, name, regex, description);
	         mDbHelper.close();
	         
	         Node settings = doc.getElementsByTagName("settings").item(0);
	         // Empty text removes every existing child, so the loop below is the sole source of
	         // the new settings list.
	         settings.setTextContent("");
	         
	         for (int i = 0; i < settingsLayout.getChildCount(); i++) {
	        	 LinearLayout ll = (LinearLayout) settingsLayout.getChildAt(i);
	        	 TextView tv = (TextView)ll.getChildAt(0);
	        	 EditText et = (EditText)ll.getChildAt(1);
	        	 Element settingNode;
	        	 // Equality, not a bit test: only fields whose input type is exactly the
	        	 // combination set by addTextBox are stored as encrypted PassBox elements.
	        	 if (et.getInputType() == (android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD | android.text.InputType.TYPE_CLASS_TEXT)) {
	        		 settingNode = doc.createElement("PassBox");
	        		 settingNode.setTextContent(Crypto.encryptString(et.getText().toString()));
	        	 }
	        	 else {
	        		 settingNode = doc.createElement("TextBox");
		        	 settingNode.setTextContent(et.getText().toString());
	        	 }
	        	 settingNode.setAttribute("id", tv.getText().toString());
	        	 settings.appendChild(settingNode);
	         }
	         
	         // write the content into xml file
	         TransformerFactory factory = TransformerFactory.newInstance();
	         Transformer transformer = factory.newTransformer();
	         DOMSource source = new DOMSource(doc);
	         StreamResult result = new StreamResult(datafile);
	         // Serialises the whole document over data.xml; any earlier exception skips this and
	         // leaves the file as it was.
	         transformer.transform(source, result);
	        
	      } catch (Exception e) {
	         e.printStackTrace();
	      }

	}
}
