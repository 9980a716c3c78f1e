/*
 * Checked exception with an optional message and no extra state.
 */
package zenneLio.weightDisplay.resources;

public class LoaderException extends Exception {

    public LoaderException() {
    }

    public LoaderException(String message) {
        super(message);
    }

}
