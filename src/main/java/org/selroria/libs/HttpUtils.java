package org.selroria.libs;

// Empty: only the type of Updater's unused httpUtils field.
public class HttpUtils {
}
