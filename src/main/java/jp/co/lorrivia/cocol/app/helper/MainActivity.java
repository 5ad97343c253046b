/*
 * Contract with one method, init, that implementers provide for their setup.
 */
package jp.co.lorrivia.cocol.app.helper;

public interface MainActivity {
	void init();
}
