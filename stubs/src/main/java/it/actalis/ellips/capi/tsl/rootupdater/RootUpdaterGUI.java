// Stand-in for the crypto library's trust-list updater callback (it.actalis.ellips.capi.tsl.rootupdater.RootUpdaterGUI):
// the progress window the root-certificate download reports to.
package it.actalis.ellips.capi.tsl.rootupdater;

public interface RootUpdaterGUI {

	void updateTitle(String title);

	void updateStatus(String status);

	void updateProgress(double progress);

	void updateDetailArea(String detail);

	void showGUI();

	void hideGUI();

	void closeGUI();
}
