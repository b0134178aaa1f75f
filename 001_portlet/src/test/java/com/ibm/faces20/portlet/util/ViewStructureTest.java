/*
 * Round-trips a component tree through ViewStructure and the bridge's Encoder and Decoder, and
 * checks that plain state and a wrapped client window also survive encoding. The tree test saves
 * the root's structure, encodes and decodes it, and rebuilds a fresh tree with a shared class map.
 * It then compares the two trees through a text shape that lists each component's class, id,
 * children and named facets.
 */
package com.ibm.faces20.portlet.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.faces.component.UIComponent;
import javax.faces.component.html.HtmlCommandButton;
import javax.faces.component.html.HtmlForm;
import javax.faces.component.html.HtmlInputText;
import javax.faces.component.html.HtmlOutputText;
import javax.faces.component.html.HtmlPanelGroup;
import javax.faces.context.FacesContext;
import javax.faces.lifecycle.ClientWindow;

import com.ibm.faces20.portlet.SerializedClientWindowWrapper;
import com.ibm.faces20.portlet.UIPortletViewRoot;

import org.junit.jupiter.api.Test;

class ViewStructureTest {

    /**
     * Sets the id before adding the child, and returns it with its own type so callers can keep
     * working on it.
     */
    private static <T extends UIComponent> T add(UIComponent parent, T child, String id) {
        child.setId(id);
        parent.getChildren().add(child);
        return child;
    }

    /** Each component as class#id, then its children, then its facets as name=... */
    private static String shape(UIComponent c) {
        // For example, a form holding one input gives HtmlForm#form[HtmlInputText#name[] ], with a
        // space after each entry before the closing bracket.
        StringBuilder sb = new StringBuilder(c.getClass().getSimpleName()).append('#').append(c.getId()).append('[');
        for (UIComponent child : c.getChildren()) {
            sb.append(shape(child)).append(' ');
        }
        for (Map.Entry<String, UIComponent> f : c.getFacets().entrySet()) {
            sb.append(f.getKey()).append('=').append(shape(f.getValue())).append(' ');
        }
        return sb.append(']').toString();
    }

    /** Makes a mock the current FacesContext: one that processes no events. */
    private static void currentFacesContext(FacesContext context) throws Exception {
        // setCurrentInstance is protected, so it is reached by reflection.
        Method set = FacesContext.class.getDeclaredMethod("setCurrentInstance", FacesContext.class);
        set.setAccessible(true);
        set.invoke(null, context);
    }

    @Test
    void treeRebuiltFromItsSavedStructureHasTheSameShape() throws Exception {
        // The tree is built while this mock is current, and the context is cleared again at the
        // end.
        currentFacesContext(mock(FacesContext.class));
        UIPortletViewRoot root = new UIPortletViewRoot();
        root.setId("root");
        HtmlForm form = add(root, new HtmlForm(), "form");
        add(form, new HtmlInputText(), "name");
        HtmlPanelGroup group = add(form, new HtmlPanelGroup(), "group");
        add(group, new HtmlCommandButton(), "save");
        HtmlOutputText header = new HtmlOutputText();
        header.setId("header");
        group.getFacets().put("header", header);
        HtmlOutputText skipped = add(form, new HtmlOutputText(), "skipped");
        // Because it is transient, buildStructure leaves this output out of the saved structure.
        skipped.setTransient(true);

        ViewStructure structure = new ViewStructure(root);
        structure.ensureClearInitialState(root);
        // Passing the structure itself as the target fills its top level from the root's children
        // and facets. buildStructure never reads the context argument, so null is enough here.
        structure.buildStructure(null, root, structure);
        // Encoding and decoding requires the whole structure, down to its nested children and
        // facets, to serialize.
        ViewStructure saved = (ViewStructure) Decoder.decodeObject(Encoder.encodeObject(structure));

        ConcurrentHashMap<String, Class> classmap = new ConcurrentHashMap<String, Class>();
        // The root comes back from its saved class and id, and that lookup caches the class in the
        // map.
        UIComponent rebuilt = saved.createComponent(classmap);
        saved.restoreStructure(saved, rebuilt, classmap);

        // The transient output was never saved, so it is removed from the original before the
        // shapes are compared.
        form.getChildren().remove(skipped);
        assertEquals(shape(root), shape(rebuilt));
        // The root's class must be cached under its class name after the first lookup.
        assertEquals(UIPortletViewRoot.class, classmap.get(UIPortletViewRoot.class.getName()));
        currentFacesContext(null);
    }

    @Test
    void encodedObjectDecodesToAnEqualObjectAndBadTextToNull() throws Exception {
        Map<String, Object> state = new HashMap<String, Object>();
        List<Object> messages = new ArrayList<Object>();
        messages.add("form:name");
        messages.add(Integer.valueOf(2));
        state.put("messages", messages);
        assertEquals(state, Decoder.decodeObject(Encoder.encodeObject(state)));
        // A bare Object is not serializable, and encoding it must give null rather than throw.
        assertNull(Encoder.encodeObject(new Object()));
        // Base64 text whose bytes were not written by Encoder decodes to null.
        assertNull(Decoder.decodeObject("bm90IGFuIG9iamVjdA=="));

        // An object stream that the bridge did not write, as a client could send it, is not read.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(state);
        }
        // Decoding must reject this plain object stream even though the state it holds is
        // serializable. This shows that Encoder's output differs from a bare object stream.
        assertNull(Decoder.decodeObject(Base64.encode(bytes.toByteArray())));
    }

    @Test
    void clientWindowKeepsItsIdThroughSerialization() {
        ClientWindow window = mock(ClientWindow.class);
        when(window.getId()).thenReturn("w1");
        // Only the wrapper goes through encoding, and the decoded copy must still report the id
        // w1.
        SerializedClientWindowWrapper restored = (SerializedClientWindowWrapper) Decoder.decodeObject(
                Encoder.encodeObject(new SerializedClientWindowWrapper(window)));
        assertEquals("w1", restored.getId());
    }
}
