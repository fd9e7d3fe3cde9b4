package jp.selvania.chirami5;

/**
 * Generic interface model for SQL databases
 *
 */
public interface TableColumns {

	public interface BaseColumns {
		static final String _ID = "_id";
	}

	/**
	 * TBNAME is used as the first URI path segment after the authority, and the TBL_ names as the
	 * segment after it.
	 */
	public interface LineMessage extends BaseColumns {
		static final String TBNAME = "t_linemessage"; // テーブル名
		static final String TBL_LOG = "t_log";
		static final String TBL_LOG_COPY = "t_log_copy";
		static final String TBL_FRIEND = "t_friend";

		static final String COL_APP = "f_app"; // テンプレアプリ
		static final String COL_NAME = "f_name"; // 表示名（ログ用）
		static final String MESSAGE = "f_message"; // UNCの文言（ログ用）
		static final String COL_COMMENT = "f_comment";
		static final String COL_COMMENT_EMOJI = "f_comment_emoji";
		static final String COL_UPTIME = "f_uptime"; // 投稿時間
		static final String COL_GETTEXT = "f_gettext"; // 取得文字列
		static final String COL_GETPACKAGE = "f_getpackage"; // 取得パッケージ
		static final String COL_STATUS = "f_status"; // フレンドステータス
		static final String COL_ACCESSTIME = "f_accesstime"; // 最終アクセス日時

		/**
		 * Lists columns in the same order as the LineMessageItem constructor arguments; MESSAGE
		 * and COL_ACCESSTIME are not in this list.
		 */
		static final String[] mNewColumnList = { _ID, COL_APP, COL_NAME, COL_COMMENT, COL_COMMENT_EMOJI, COL_UPTIME, COL_GETTEXT, COL_GETPACKAGE, COL_STATUS };
	}

	/**
	 * Its fields mirror the mNewColumnList columns one for one, with id holding _id.
	 */
	public static class LineMessageItem {
		public int id;
		public String app;
		public String name;
		public String comment;
		public String comment_emoji;
		public long uptime;
		public String gettext;
		public String getpackage;
		public int status;

		public LineMessageItem() {
		}

		public LineMessageItem(int id, String app, String name, String comment, String comment_emoji, long uptime, String gettext, String getpackage, int status) {
			this.id = id;
			this.app = app;
			this.name = name;
			this.comment = comment;
			this.comment_emoji = comment_emoji;
			this.uptime = uptime;
			this.gettext = gettext;
			this.getpackage = getpackage;
			this.status = status;
		}
	}

}
