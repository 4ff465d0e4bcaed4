/*
 * A styled checkbox made of a label that holds an inner HTML div, a native checkbox input and a
 * checkmark span, all with ids derived from the given id. Three constructors build and attach the
 * whole structure at once; the constructor taking (id, innerHtml, view) only prepares the label
 * and inner div, and append must be called later to attach them and create the input and
 * checkmark. Changes on the input reach the single Runnable set by onChange through a shared
 * listener that ignores them while disabled.
 */
package zalmeno.crypto.gui.utils.guielements;

import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.JsUtils;
import zalmeno.desktop.Listener;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Checkbox;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Label;
import zalmeno.desktop.dom.SpanContainer;

public class CGCheckBox extends DOMElement {

    private final Label label;
    private final DivContainer innerDiv;
    private SpanContainer checkmark;
    private String innerHtml;
    private Checkbox checkbox;
    private boolean disabled = false;
    private Runnable changeHandler;

    public DivContainer getCbInnerDiv() {
        return innerDiv;
    }

    /**
     * Initialized before any constructor body runs, so it is ready when the constructors and
     * append register it; it reads changeHandler on each event, so onChange may be called before
     * or after the element is built.
     */
    private final Listener changeListener = event -> {
        if (!disabled && changeHandler != null){
            changeHandler.run();
        }
    };

    public CGCheckBox(String id, String innerHtml, View view) {
        // The label is created with this same id, so the element this object looks up by id is the
        // label, and addClass or removeClass on this object, as in setDisable, targets it.
        super("document.getElementById(\"" + JsUtils.escapeJs(id) + "\")", view, id);
        this.innerHtml = innerHtml;
        // checkbox and checkmark stay null until append runs, so with this constructor check,
        // uncheck, isChecked, setDisable and the checkmark class methods need append first.
        this.label = new Label(id, view, true);
        this.innerDiv =  new DivContainer(id + "_innerDiv", view, true);
    }

    public void append(DOMElement parent, String labelClass, String checkMarkClass){
        // Uses the innerHtml kept by the first constructor and attaches the label (holding the inner
        // div) to parent. Calling append twice creates a second checkbox and checkmark with the
        // same ids.
        innerDiv.setInnerHTML(innerHtml);
        innerDiv.addClass("cbInnerDiv");
        label.addClass(labelClass);
        label.appendChild(innerDiv);
        parent.appendChild(label);
        // The input and checkmark ids add the same fixed suffixes to id as the other constructors
        // use.
        checkbox = new Checkbox(id + "_cg-checkbox_default", label, view);
        checkbox.onChange(changeListener);
        checkmark = new SpanContainer(id + "_cg-checkbox_checkmark", label, view);
        checkmark.addClass(checkMarkClass);
    }

    public CGCheckBox(String id, String parentId, View view, String innerHtml) {
        super("document.getElementById(\"" + JsUtils.escapeJs(id) + "\")", view, id);

        this.label = new Label(id, parentId, view);
        this.label.addClass("cg-checkbox");

        this.innerDiv =  new DivContainer(id + "_innerDiv", label, view);
        this.innerDiv.setInnerHTML(innerHtml);
        this.innerDiv.addClass("cbInnerDiv");

        this.checkbox = new Checkbox(id + "_cg-checkbox_default", label, view);
        this.checkbox.onChange(changeListener);

        this.checkmark = new SpanContainer(id + "_cg-checkbox_checkmark", label, view);
        this.checkmark.addClass("cg-checkbox-checkmark");
    }

    public CGCheckBox(String id, DOMElement parent, View view, String innerHtml) {
        super("document.getElementById(\"" + JsUtils.escapeJs(id) + "\")", view, id);

        this.label = new Label(id, parent, view);
        this.label.addClass("cg-checkbox");

        this.innerDiv =  new DivContainer(id + "_innerDiv", label, view);
        this.innerDiv.setInnerHTML(innerHtml);
        this.innerDiv.addClass("cbInnerDiv");

        this.checkbox = new Checkbox(id + "_cg-checkbox_default", label, view);
        this.checkbox.onChange(changeListener);

        this.checkmark = new SpanContainer(id + "_cg-checkbox_checkmark", label, view);
        this.checkmark.addClass("cg-checkbox-checkmark");
    }

    public CGCheckBox(String id, DOMElement parent, View view, String innerHtml, String iconName) {
        super("document.getElementById(\"" + JsUtils.escapeJs(id) + "\")", view, id);

        // The icon is prepended as an img whose source comes from
        // ImageHandler.retrieveBase64Image, ahead of the caller's HTML in the inner div.
        String iconContent = "<img src = \""+ ImageHandler.retrieveBase64Image(iconName) +"\" class =\"cg-checkbox-icon\">";

        this.label = new Label(id, parent, view);
        this.label.addClass("cg-checkbox");

        this.innerDiv =  new DivContainer(id + "_innerDiv", label, view);
        this.innerDiv.setInnerHTML(iconContent + innerHtml);
        this.innerDiv.addClass("cbInnerDiv");

        this.checkbox = new Checkbox(id + "_cg-checkbox_default", label, view);
        this.checkbox.onChange(changeListener);

        this.checkmark = new SpanContainer(id + "_cg-checkbox_checkmark", label, view);
        this.checkmark.addClass("cg-checkbox-checkmark");
    }

    /**
     * Replaces any earlier handler; null is allowed and makes changes do nothing.
     */
    public void onChange(final Runnable changeHandler){
        this.changeHandler = changeHandler;

    }

    @Override
    public void remove(){
        super.remove();
    }

    public void check(boolean force){
        // force is passed through unchanged to the underlying Checkbox.
        this.checkbox.check(force);

    }
    public void uncheck(boolean force){
        this.checkbox.uncheck(force);
    }

    public boolean isChecked(){
        return this.checkbox.isChecked();
    }

    /**
     * Get low level DOM element for the checkbox so you can register additional listeners or change other parameters.
     * 
     * @return reference to the DOM element.
     */
    public Checkbox getCbDefault(){
        return this.checkbox;
    }
    public void addCheckMarkClass(String className){
        this.checkmark.addClass(className);
    }
    public void removeCheckMarkClass(String className){
        this.checkmark.removeClass(className);
    }
    public void addCbLabelClass(String className){
        this.label.addClass(className);
    }
    public void removeCbLabelClass(String className){
        this.label.removeClass(className);
    }
    public void addCbInnerDivClass(String className){
        this.innerDiv.addClass(className);
    }
    public void removeCbInnerDivClass(String className){
        this.innerDiv.removeClass(className);
    }

    /**
     * Get low level DOM element for the checkbox label so you can register additional listeners or change other parameters.
     * 
     * @return reference to the DOM element.
     */
    public Label getCbLabel(){
        return this.label;
    }

    /**
     * active true disables and false enables; each branch runs only on a real transition, so
     * repeated calls with the same value do nothing. Disabling adds cg-checkbox-disabled to this
     * element and the disabled attribute to the input, and the change listener then drops events.
     */
    public void setDisable(boolean active) {
        if(active && !disabled) {
            addClass("cg-checkbox-disabled");
            checkbox.setAttribute("disabled", "");
            disabled = true;
        }
        if(!active && disabled) {
            removeClass("cg-checkbox-disabled");
            checkbox.removeAttribute("disabled");
            disabled = false;
        }
    }

}
