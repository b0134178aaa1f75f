/*
 * A request-scoped backing bean whose four fields are bound to the view page's inputs. save only
 * yields the navigation outcome next. redirect sends the browser to another portal page instead of
 * rendering a view.
 */
package portletapp;

import java.io.IOException;
import java.io.Serializable;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.RequestScoped;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

/** The form of the view page. */
@ManagedBean(name = "form")
@RequestScoped
public class FormBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String city;
    private String echo;
    /**
     * Integer rather than int, so an age that was never set stays null instead of 0.
     */
    private Integer age;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public Integer getAge() {
        return age;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    public String getEcho() {
        return echo;
    }

    public void setEcho(String echo) {
        this.echo = echo;
    }

    public String save() {
        // The bound fields are already set when the action runs, so only the outcome is returned.
        return "next";
    }

    /** Redirects to the portal page that shows Pluto's About portlet, by its absolute action URL. */
    public void redirect() throws IOException {
        ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
        // The absolute URL takes its scheme, host and port from the current request and goes
        // through encodeActionURL before the redirect, so the portlet environment can rewrite it.
        context.redirect(context.encodeActionURL(context.getRequestScheme() + "://" + context.getRequestServerName() + ":"
                + context.getRequestServerPort() + "/pluto/portal/About%20Apache%20Pluto?from=action"));
    }
}
