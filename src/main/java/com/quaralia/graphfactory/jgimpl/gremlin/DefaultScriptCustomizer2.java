package com.quaralia.graphfactory.jgimpl.gremlin;

import java.util.Collection;
import java.util.List;

import org.apache.tinkerpop.gremlin.jsr223.DefaultScriptCustomizer;

public class DefaultScriptCustomizer2 extends DefaultScriptCustomizer {

	public DefaultScriptCustomizer2(Collection<List<String>> scripts) {
		super(scripts);
	}

}
