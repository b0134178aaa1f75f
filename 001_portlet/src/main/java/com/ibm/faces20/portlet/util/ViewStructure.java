package com.ibm.faces20.portlet.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.faces.FacesException;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;

/**
 * The shape of a component tree: each component's class and id, its children in order and its
 * facets by name. It is saved beside the tree's state, and the tree is rebuilt from it before the
 * state is restored into it. Transient components are left out, as their state is.
 */
public class ViewStructure implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String className;
    private final String id;
    private final List<ViewStructure> children = new ArrayList<ViewStructure>();
    private final Map<String, ViewStructure> facets = new LinkedHashMap<String, ViewStructure>();

    /** The structure of one component, without its children and facets yet. */
    public ViewStructure(UIComponent component) {
        this.className = component.getClass().getName();
        this.id = component.getId();
    }

    /**
     * Clears the initial state of every component of the tree, so that its saved state is the
     * whole state rather than the changes since the tree was built.
     */
    public void ensureClearInitialState(UIComponent component) {
        component.clearInitialState();
        for (Iterator<UIComponent> it = component.getFacetsAndChildren(); it.hasNext();) {
            ensureClearInitialState(it.next());
        }
    }

    /** Adds the structure of the component's children and facets, and theirs, to the structure. */
    public void buildStructure(FacesContext context, UIComponent component, ViewStructure structure) {
        for (UIComponent child : component.getChildren()) {
            if (!child.isTransient()) {
                ViewStructure childStructure = new ViewStructure(child);
                structure.children.add(childStructure);
                buildStructure(context, child, childStructure);
            }
        }
        for (Map.Entry<String, UIComponent> facet : component.getFacets().entrySet()) {
            if (!facet.getValue().isTransient()) {
                ViewStructure facetStructure = new ViewStructure(facet.getValue());
                structure.facets.put(facet.getKey(), facetStructure);
                buildStructure(context, facet.getValue(), facetStructure);
            }
        }
    }

    /** A new component of this structure's class and id; the classes are looked up once, in the class map. */
    public UIComponent createComponent(ConcurrentHashMap<String, Class> classmap) {
        try {
            Class type = classmap.get(className);
            if (type == null) {
                type = PlatformCheck.loadClass(className);
                classmap.put(className, type);
            }
            UIComponent component = (UIComponent) type.getDeclaredConstructor().newInstance();
            component.setId(id);
            return component;
        } catch (Exception e) {
            throw new FacesException("component " + className + " could not be created", e);
        }
    }

    /** Rebuilds the children and facets of the structure, and theirs, under the component. */
    public void restoreStructure(ViewStructure structure, UIComponent component, ConcurrentHashMap<String, Class> classmap) {
        for (ViewStructure childStructure : structure.children) {
            UIComponent child = childStructure.createComponent(classmap);
            component.getChildren().add(child);
            restoreStructure(childStructure, child, classmap);
        }
        for (Map.Entry<String, ViewStructure> facet : structure.facets.entrySet()) {
            UIComponent facetComponent = facet.getValue().createComponent(classmap);
            component.getFacets().put(facet.getKey(), facetComponent);
            restoreStructure(facet.getValue(), facetComponent, classmap);
        }
    }
}
