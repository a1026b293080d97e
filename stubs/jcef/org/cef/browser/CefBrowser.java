// Stand-in for JetBrains' JCEF: renders no page; its UI component is a read-only text area that
// shows the last script handed to executeJavaScript.
package org.cef.browser;

import java.awt.Component;
import java.awt.EventQueue;

import javax.swing.JTextArea;

public class CefBrowser {
    private final JTextArea area = new JTextArea();

    public CefBrowser() {
        area.setEditable(false);
        area.setLineWrap(true);
    }

    public Component getUIComponent() {
        return area;
    }

    public void executeJavaScript(String code, String url, int line) {
        EventQueue.invokeLater(() -> area.setText(code));
    }
}
