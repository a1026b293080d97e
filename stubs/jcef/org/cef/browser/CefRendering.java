// Stand-in for JetBrains' JCEF: the rendering mode a browser is created with.
package org.cef.browser;

public class CefRendering {
    public static final CefRendering DEFAULT = new CefRendering();
}
