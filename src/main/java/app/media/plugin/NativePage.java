/*
 * Holds one static map from page name to a callback taking a Context and a parameter map.
 * registerPage adds or replaces the entry for a name, and setPageRegistry swaps the whole map.
 */
package app.media.plugin;

import android.content.Context;

import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

public final class NativePage {

    @NotNull
    public static final Companion Companion = new Companion();
    @NotNull
    public static HashMap<String, Function2<Context, HashMap<String, Object>, Unit>> pageRegistry = new HashMap<>();

    public static final class Companion {

        @NotNull
        public final HashMap<String, Function2<Context, HashMap<String, Object>, Unit>> getPageRegistry() {
            return pageRegistry;
        }

        public final void setPageRegistry(@NotNull HashMap<String, Function2<Context, HashMap<String, Object>, Unit>> map) {
            pageRegistry = map;
        }

        @SuppressWarnings("unchecked")
        public final void registerPage(@NotNull String pageName, @NotNull Function2<? super Context, ? super HashMap<String, Object>, Unit> active) {
            // The unchecked cast narrows the wildcard function type to the map's exact value type.
            getPageRegistry().put(pageName, (Function2<Context, HashMap<String, Object>, Unit>) active);
        }
    }
}
