/*
 * Adapts the RootUpdaterGUI callbacks to observable values. Each update, show, hide or close call
 * sets exactly one ObservableObject, and the getters hand out those observables themselves rather
 * than their current values. Title, status, step ratio and entry are built with no initial value.
 */
package zalmeno.crypto.gui.model;

import zalmeno.desktop.observable.ObservableObject;

import it.actalis.ellips.capi.tsl.rootupdater.RootUpdaterGUI;

public class RootUpdaterModel implements RootUpdaterGUI{

	private ObservableObject<String>    title = new ObservableObject<String>();
	private ObservableObject<String>    status = new ObservableObject<String>();
	private ObservableObject<Double>    stepRatio = new ObservableObject<Double>();
	private ObservableObject<String>    entry = new ObservableObject<String>();
	/**
	 * Only show and close get an explicit initial FALSE, so both read false before any callback
	 * arrives.
	 */
	private ObservableObject<Boolean>   show  = new ObservableObject<Boolean>(Boolean.FALSE);
	private ObservableObject<Boolean>   close = new ObservableObject<Boolean>(Boolean.FALSE);

	public ObservableObject<String> getTitle() {
		return title;
	}

	public ObservableObject<String> getStatus() {
		return status;
	}

	public ObservableObject<Double> getStepRatio() {
		return stepRatio;
	}

	public ObservableObject<String> getEntry() {
		return entry;
	}

	public ObservableObject<Boolean> getShow() {
		return show;
	}

	public ObservableObject<Boolean> getClose() {
		return close;
	}

	@Override
	public void updateTitle(String title) {
		this.title.setValue(title);
	}

	@Override
	public void updateStatus(String status) {
		this.status.setValue(status);
	}

	@Override
	public void updateProgress(double progress) {
		// The progress value is stored in stepRatio, not in status.
		this.stepRatio.setValue(progress);
	}

	@Override
	public void updateDetailArea(String detail) {
		this.entry.setValue(detail);
	}

	@Override
	public void showGUI() {
		this.show.setValue(true);
	}

	@Override
	public void hideGUI() {
		this.show.setValue(false);
	}

	@Override
	public void closeGUI() {
		// Nothing here sets close back to false once closeGUI has run; showGUI and hideGUI change
		// only show.
		this.close.setValue(true);
	}

}
