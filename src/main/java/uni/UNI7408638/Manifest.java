/*
 * Holds permission name strings as compile-time constants in a nested class, so other code can
 * refer to them as fields rather than repeating the literals.
 */
package uni.UNI7408638;

public final class Manifest {
   public static final class permission {
        public static final String MIPUSH_RECEIVE = "uni.UNI7408638.permission.MIPUSH_RECEIVE";
        public static final String MESSAGE = "uni.UNI7408638.push.permission.MESSAGE";
        public static final String C2D_MESSAGE = "uni.UNI7408638.permission.C2D_MESSAGE";
        public static final String PROCESS_PUSH_MSG = "uni.UNI7408638.permission.PROCESS_PUSH_MSG";
        /**
         * Unlike the other four values, this one does not begin with the package name.
         */
        public static final String UNI7408638 = "getui.permission.GetuiService.uni.UNI7408638";
    }
}
