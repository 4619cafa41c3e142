/*
 * STAND-IN: replaces the PAC proxy selector library that no package registry serves. It reads the
 * PAC script and hands it on to proxy-vole's PAC selector, which evaluates it.
 */
package com.ziesemer.utils.pacProxySelector;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.net.Proxy;
import java.net.URI;
import java.util.List;

import com.github.markusbernhardt.proxy.selector.pac.PacScriptSource;

public class PacProxySelector {
	private com.github.markusbernhardt.proxy.selector.pac.PacProxySelector selector;

	public PacProxySelector(Reader pacScript) throws IOException {
		StringWriter script = new StringWriter();
		pacScript.transferTo(script);
		final String content = script.toString();
		selector = new com.github.markusbernhardt.proxy.selector.pac.PacProxySelector(new PacScriptSource() {
			public String getScriptContent() {
				return content;
			}

			public boolean isScriptValid() {
				return content.contains("FindProxyForURL");
			}
		});
	}

	public List<Proxy> select(URI uri) {
		return selector.select(uri);
	}
}
