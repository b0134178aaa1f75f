package com.ibm.faces20.portlet.httpbridge;

import javax.el.ELContext;
import javax.el.ELResolver;
import javax.el.FunctionMapper;
import javax.el.VariableMapper;

/** The EL context of a portlet's FacesContext: the application's resolver, no functions or variables. */
public class PortletELContextWrapper extends ELContext {

    private final ELResolver resolver;

    public PortletELContextWrapper(ELResolver resolver) {
        this.resolver = resolver;
    }

    public ELResolver getELResolver() {
        return resolver;
    }

    public FunctionMapper getFunctionMapper() {
        return null;
    }

    public VariableMapper getVariableMapper() {
        return null;
    }
}
