/* Stand-in for the kd.bos platform: the calling form's view, handed in by the form. */
package kd.bos.form;

public interface IFormView {
    void openUrl(String url);
}
