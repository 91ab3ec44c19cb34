/*
 * A java.beans PropertyEditor that is also an AWT text field, so one component both edits and
 * shows a String property with its characters masked by '*'. getValue and setValue map directly
 * onto the field's text. Every text change fires a property change with an empty name and null
 * values, so listeners must call getValue to read the new password. paintValue draws the value as
 * a boxed row of asterisks when a host paints values instead of embedding the editor.
 */
package seltevo.net.ftp;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.TextEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyEditor;

/** PasswordEditor
 * Uses '*' as echoChar
 */
public class PasswordEditor extends TextField implements PropertyEditor {
	/************************************************************/
	PropertyChangeSupport support = new PropertyChangeSupport(this);
	/**
	 * Its length of 20 caps the painted mask at twenty asterisks, whatever the password length.
	 */
	static final String stars = "********************";
	/************************************************************/
	public PasswordEditor() {
		// The field is 20 columns wide.
		super(20);
		setEchoChar('*');
		// Without this mask, processTextEvent would not be called unless a TextListener were
		// registered.
		enableEvents(AWTEvent.TEXT_EVENT_MASK);
	} /* PasswordEditor() */
	/************************************************************/
	public void setValue(Object value) {
		// A value that is not a String throws ClassCastException here.
		setText((String)value);
	} /* setValue */
	/************************************************************/
	public Object getValue() {
		return getText();
	} /* getValue */
	/************************************************************/
	public boolean isPaintable() {
		return true;
	} /* isPaintable */
	/************************************************************/
	public boolean supportsCustomEditor() {
		return true;
	} /* supportsCustomEditor */
	/************************************************************/
	public Component getCustomEditor() {
		return this;
	} /* getCustomEditor */
	/************************************************************/
	public void setAsText(String text)
		throws IllegalArgumentException {
		// to implement?
	} /* setAsText */
	/************************************************************/
	public String getAsText() {
		// to implement?
		return null;
	} /* getAsText */
	/************************************************************/
	public String[] getTags() {
		return null;
	} /* getTags */
	/************************************************************/
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		support.addPropertyChangeListener(listener);
	} /* addPropertyChangeListener */
	/************************************************************/
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		support.removePropertyChangeListener(listener);
	} /* removePropertyChangeListener */
	/************************************************************/
	protected void processTextEvent(TextEvent e) {
		super.processTextEvent(e);
		// PropertyChangeSupport fires even though old and new are both null, because it only
		// suppresses equal non-null values.
		if (e.getID() == TextEvent.TEXT_VALUE_CHANGED)
			support.firePropertyChange("", null, null); 
	} /* processTextEvent() */
	/************************************************************/
	public String getJavaInitializationString() {
		// For example, text abc yields the literal "abc" including its quotes.
		return '"'+getText()+'"';
	} /* getJavaInitializationString() */
	/************************************************************/
	public void paintValue(Graphics gfx, Rectangle box) {
		// The mask length follows the text length up to the cap: 7 characters paint 7 stars, and
		// 25 characters paint 20.
		String s = stars.substring(0, Math.min(stars.length(),getText().length()));
		gfx.drawRect(box.x, box.y, box.width, box.height);
		// The string's baseline sits at the vertical middle of the box.
		gfx.drawString(s, box.x, box.y+box.height/2);   
	} /* paintValue() */
	/************************************************************/
} /* class PasswordEditor */
