/*
 * Holds permission name strings as compile-time constants in the nested permission class, so code
 * can refer to a field instead of repeating the literal.
 */
package cn.mivetia.yyny;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="cn.mivetia.style.permission.C2D_MESSAGE";
        public static final String MESSAGE="cn.mivetia.style.push.permission.MESSAGE";
        public static final String MIPUSH_RECEIVE="cn.mivetia.style.permission.MIPUSH_RECEIVE";
        public static final String PROCESS_PUSH_MSG="cn.mivetia.style.permission.PROCESS_PUSH_MSG";
        public static final String RECEIVE_MSG="cn.mivetia.style.permission.RECEIVE_MSG";
        /**
         * Unlike the other values, this one does not start with the cn.mivetia.style prefix.
         */
        public static final String style="getui.permission.GetuiService.cn.yiyi.style";
    }
}
