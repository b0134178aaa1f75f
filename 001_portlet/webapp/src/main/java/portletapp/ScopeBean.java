/*
 * Each request gets a fresh instance. When the container destroys that instance at the end of the
 * request, its value is appended to a static list that outlives every instance, and getDestroyed
 * hands that same list to any page.
 */
package portletapp;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.PreDestroy;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.RequestScoped;

/** A request-scoped bean that notes each destroyed instance's value, for every page to show. */
@ManagedBean(name = "scopeBean")
@RequestScoped
public class ScopeBean implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Static and copy-on-write so that concurrent requests can append while a page iterates over
     * it; the code only ever adds to it.
     */
    private static final List<String> DESTROYED = new CopyOnWriteArrayList<String>();

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public List<String> getDestroyed() {
        return DESTROYED;
    }

    @PreDestroy
    public void destroyed() {
        // A value that was never set is added as null.
        DESTROYED.add(value);
    }
}
