/*
 * STAND-IN for the browser page with the Java plug-in, which no longer exists. It reads the applet
 * parameters from a .properties file, creates the real GXCDigitalSignApplet, hands it a stub whose
 * getParameter answers from that file and whose applet context is the page (a JSObject whose eval
 * prints the script it is given), shows it in a window and calls init() and start().
 */
package com.torranor.stubs;

import com.torranor.applet.GXCDigitalSignApplet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JFrame;

import netscape.javascript.JSObject;

public class AppletHost extends JSObject implements AppletStub, AppletContext {

    private final Properties parameters;
    private GXCDigitalSignApplet applet;

    public AppletHost(Properties parameters) {
        this.parameters = parameters;
    }

    /** Usage: AppletHost applet.properties */
    public static void main(String[] args) throws Exception {
        Properties parameters = new Properties();
        try (InputStream is = new FileInputStream(args[0])) {
            parameters.load(is);
        }
        new AppletHost(parameters).start();
    }

    /** Creates, shows and starts the applet, as the page did. */
    public GXCDigitalSignApplet start() {
        applet = new GXCDigitalSignApplet();
        applet.setStub(this);
        JFrame frame = new JFrame("GXCDigitalSignApplet");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.add(applet);
        applet.init();
        frame.setSize(900, 700);
        frame.setVisible(true);
        applet.start();
        return applet;
    }

    // AppletStub
    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return null;
    }

    public URL getCodeBase() {
        return null;
    }

    public String getParameter(String name) {
        return parameters.getProperty(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
    }

    // JSObject: the page's window
    public Object eval(String script) {
        System.out.println("eval: " + script);
        return null;
    }

    public Object call(String methodName, Object... args) {
        return eval(methodName + "()");
    }

    public Object getMember(String name) {
        return null;
    }

    public void setMember(String name, Object value) {
    }

    public void removeMember(String name) {
    }

    public Object getSlot(int index) {
        return null;
    }

    public void setSlot(int index, Object value) {
    }

    // AppletContext
    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return null;
    }

    public Applet getApplet(String name) {
        return applet;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.<Applet>singletonList(applet));
    }

    public void showDocument(URL url) {
    }

    public void showDocument(URL url, String target) {
    }

    public void showStatus(String status) {
        System.out.println("status: " + status);
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }
}
