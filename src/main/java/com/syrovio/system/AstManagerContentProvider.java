/*
 * Names the authority under which the inherited content provider works.
 */
package com.syrovio.system;

public class AstManagerContentProvider extends FavoritesContentProvider {

    @Override
    protected String getAuthority() {

        return "com.syrovio.system.manager4.sync";
    }
}
