/*
 * A no-argument completion hook that AvatarManager calls when caching ends, even after failures.
 */
package jp.co.lorrivia.cocol.app.helper;

public interface CCLCallback {
    public void callback();
}
