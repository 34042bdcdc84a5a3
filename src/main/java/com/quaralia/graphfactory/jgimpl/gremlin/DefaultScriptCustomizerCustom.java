/*
 * Passes a collection of script lists to TinkerPop's DefaultScriptCustomizer unchanged, adding no
 * behavior of its own.
 */
package com.quaralia.graphfactory.jgimpl.gremlin;

import java.util.Collection;
import java.util.List;

import org.apache.tinkerpop.gremlin.jsr223.DefaultScriptCustomizer;

public class DefaultScriptCustomizerCustom extends DefaultScriptCustomizer {

	public DefaultScriptCustomizerCustom(Collection<List<String>> scripts) {
		super(scripts);
	}

}
