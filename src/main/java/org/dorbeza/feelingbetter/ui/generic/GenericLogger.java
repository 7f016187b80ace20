/*
 * Logger contract behind UIHelper.logger; close is redeclared without IOException, so callers need
 * not catch it.
 */
package org.dorbeza.feelingbetter.ui.generic;

import java.io.Closeable;

public interface GenericLogger extends Closeable {
    public void log(String s);
    public void log(String s, Object... args);
    public void logWarning(String s, Throwable e);
    public void logError(String s, Throwable e);
    public void close();
    public String filePath();
}
