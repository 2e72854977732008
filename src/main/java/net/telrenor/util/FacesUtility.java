/*
 * Finds a view component by its plain id by walking the current view tree. It also adds a message
 * that marks a matching input invalid and gives it the error style. addMessage looks the component
 * up with the same clientId it files the message under, so highlighting happens only when that
 * value equals a component's own id.
 */
package net.telrenor.util;

import javax.faces.application.FacesMessage;
import javax.faces.application.FacesMessage.Severity;
import javax.faces.component.UIComponent;
import javax.faces.component.UIInput;
import javax.faces.component.UIViewRoot;
import javax.faces.component.visit.VisitCallback;
import javax.faces.component.visit.VisitContext;
import javax.faces.component.visit.VisitResult;
import javax.faces.context.FacesContext;

public class FacesUtility
{
    /**
     * Returns the first component in visit order whose id matches, or null if none does. COMPLETE
     * stops the walk.
     */
    public static UIComponent findComponent(final String id) 
    {
        FacesContext context = FacesContext.getCurrentInstance();
        UIViewRoot root = context.getViewRoot();
        // A one-element array lets the anonymous callback hand its result back.
        final UIComponent[] found = new UIComponent[1];
        root.visitTree(VisitContext.createVisitContext(context), new VisitCallback() {    
            @Override
            public VisitResult visit(VisitContext context, UIComponent component) 
            {
                if(component.getId().equals(id))
                {
                    found[0] = component;
                    return VisitResult.COMPLETE;
                }
                return VisitResult.ACCEPT;
            }
        });
        return found[0];
    }
    
    public static void addMessage(Severity severity, String clientId, String message, String detail)
    {
        FacesMessage msg = new FacesMessage(severity, message, detail);
        FacesContext.getCurrentInstance().addMessage(clientId, msg);
        
        UIComponent clientUIComponent = findComponent(clientId);
        if(clientUIComponent != null && clientUIComponent instanceof UIInput) 
        {
            ((UIInput)clientUIComponent).setValid(false);
            // Replaces any existing styleClass rather than adding to it.
            clientUIComponent.getAttributes().put("styleClass", "ui-state-error");
        }
    }
}
