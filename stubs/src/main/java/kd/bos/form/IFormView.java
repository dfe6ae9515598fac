/*
 * Stand-in for the host platform's form view: the calls a form operation makes on it.
 */
package kd.bos.form;

public interface IFormView {
	void showTipNotification(String message);

	void openUrl(String url);

	void showForm(FormShowParameter parameter);

	Object getModel();
}
