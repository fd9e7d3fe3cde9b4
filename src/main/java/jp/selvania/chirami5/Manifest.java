package jp.selvania.chirami5;

/**
 * Declares this package's custom permission name as a constant in a nested permission class.
 */
public final class Manifest {
    public static final class permission {
        /**
         * C2DMのブロードキャストを受け取るためのパーミッション名
         */
        public static final String C2D_MESSAGE = "jp.selvania.chirami5.permission.C2D_MESSAGE";
    }
}
