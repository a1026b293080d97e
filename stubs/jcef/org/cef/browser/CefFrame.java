// Stand-in for JetBrains' JCEF: a page frame, handed to load handlers.
package org.cef.browser;

public interface CefFrame {
}
