/*
 * Holds fixed integer identifiers for views, drawables and layouts, grouped into three nested
 * classes so that code refers to them as AppResources.IdRes.name and the like. The values are
 * written as literals, and nothing in this class ties them to any resource definition, so they
 * stay as written whatever the resource files contain. The classes hold constants only; nothing
 * here is computed or changes at runtime.
 */
package com.valterix.message.view;

public final class AppResources {

	/**
	 * View ids grouped by name prefix: feedback, poll and allList entries, then mess entries and
	 * two buttons. Each value appears once in the class, but they are not declared in numeric
	 * order, so the position of an entry says nothing about its value.
	 */
	public static final class IdRes{
		
		public static final int allList_main_container = 0x7f0f00d7;
		public static final int feedback_scroll = 0x7f0f00cc;
		public static final int poll_scroll = 0x7f0f00dd;
		public static final int feedback_main_container = 0x7f0f00cb;
		public static final int feedback_bottom_container = 0x7f0f00cd;
		public static final int feedback_top_container = 0x7f0f00ce;
		public static final int feedback_top_frame = 0x7f0f00cf;
		public static final int feedback_from = 0x7f0f00d0;
		public static final int feedback_date = 0x7f0f00d1;
		public static final int feedback_delete = 0x7f0f00d2;
		public static final int feedback_body = 0x7f0f00d3;
		public static final int feedback_web = 0x7f0f00d4;
		public static final int feedback_dropDown = 0x7f0f00d5;
		public static final int feedback_send = 0x7f0f00d6;
		public static final int friends_newText = 0x7f0f00d8;
		public static final int allList_delete = 0x7f0f00da;
		public static final int allList_edittext = 0x7f0f00db;
		public static final int allList_send = 0x7f0f00d9;
		public static final int poll_main_container = 0x7f0f00dc;
		public static final int poll_bottom_container = 0x7f0f00de;
		public static final int poll_top_container = 0x7f0f00df;
		public static final int poll_top_frame = 0x7f0f00e0;
		public static final int poll_from = 0x7f0f00e1;
		public static final int poll_date = 0x7f0f00e2;
		public static final int poll_delete = 0x7f0f00e3;
		public static final int poll_body = 0x7f0f00e4;
		public static final int poll_web = 0x7f0f00e5;
		public static final int poll_radioGroup = 0x7f0f00e6;
		public static final int poll_response = 0x7f0f00e7;
		public static final int poll_send = 0x7f0f00e8;
		
		/**
		 * The mess group covers a layout, an icon, a topic, a receiver field and a new-message
		 * text field with its send control.
		 */
		public static final int mess_layout = 0x7f0f00a2;
		public static final int mess_icon = 0x7f0f00a3;
		public static final int mess_topic = 0x7f0f00a4;
		public static final int mess_editreceiver = 0x7f0f00a5;
		public static final int mess_edittext_new = 0x7f0f00a7;
		public static final int mess_send_new = 0x7f0f00a6;
		public static final int start_butt = 0x7f0f00aa;
		public static final int show_butt = 0x7f0f00ab;
		
		/**
		 * A second text field and send pair, separate from the _new pair above, with values of
		 * their own.
		 */
		public static final int mess_edittext = 0x7f0f00a9;
		public static final int mess_send = 0x7f0f00a8;
		
	}
	
	/**
	 * Drawable ids: for each of the six tabs (system, world, feedback, friends, group, poll) there
	 * is a base entry, a _new entry and _grey, _white, _new_gr and _new_wh entries, followed by a
	 * gradient, icon, message and two delete images.
	 */
	public static final class DrawableRes{
		
		public static final int tab_system		= 0x7f0200a5;
		public static final int tab_world		= 0x7f0200ab;
		public static final int tab_feedback	= 0x7f02008d;
		public static final int tab_friends		= 0x7f020093;
		public static final int tab_group		= 0x7f020099;
		public static final int tab_poll		= 0x7f02009f;
		
		public static final int tab_system_new		= 0x7f0200a7;
		public static final int tab_world_new		= 0x7f0200ad;
		public static final int tab_feedback_new	= 0x7f02008f;
		public static final int tab_friends_new		= 0x7f020095;
		public static final int tab_group_new		= 0x7f02009b;
		public static final int tab_poll_new		= 0x7f0200a1;
		
		public static final int tab_feedback_grey		= 0x7f02008e;
		public static final int tab_feedback_new_gr		= 0x7f020090;
		public static final int tab_feedback_new_wh		= 0x7f020091;
		public static final int tab_feedback_white		= 0x7f020092;
		public static final int tab_friends_grey		= 0x7f020094;
		public static final int tab_friends_new_gr		= 0x7f020096;
		public static final int tab_friends_new_wh		= 0x7f020097;
		public static final int tab_friends_white		= 0x7f020098;
		public static final int tab_group_grey			= 0x7f02009a;
		public static final int tab_group_new_gr		= 0x7f02009c;
		public static final int tab_group_new_wh		= 0x7f02009d;
		public static final int tab_group_white			= 0x7f02009e;
		public static final int tab_poll_grey			= 0x7f0200a0;
		public static final int tab_poll_new_gr			= 0x7f0200a2;
		public static final int tab_poll_new_wh			= 0x7f0200a3;
		public static final int tab_poll_white			= 0x7f0200a4;
		public static final int tab_system_grey			= 0x7f0200a6;
		public static final int tab_system_new_gr		= 0x7f0200a8;
		public static final int tab_system_new_wh		= 0x7f0200a9;
		public static final int tab_system_white		= 0x7f0200aa;
		public static final int tab_world_grey			= 0x7f0200ac;
		public static final int tab_world_new_gr		= 0x7f0200ae;
		public static final int tab_world_new_wh		= 0x7f0200af;
		public static final int tab_world_white			= 0x7f0200b0;
		
		/**
		 * The entries from here on are not tied to any tab.
		 */
		public static final int black_white_gradient = 0x7f020058;
		
		public static final int icon = 0x7f020075;
		public static final int message = 0x7f020076;
		public static final int delete = 0x7f02005b;
		public static final int delete_all = 0x7f02005c;
	}
	
	/**
	 * Layout ids for the tab screens, the message entry screen and the two main screens.
	 */
	public static final class LayoutRes{
				
		public static final int tab_feedback = 0x7f030048;
		public static final int tab_list_friends = 0x7f030049;
		public static final int tab_list_system = 0x7f03004a;
		public static final int tab_list_world_group = 0x7f03004b;
		public static final int tab_poll = 0x7f03004c;
		
		public static final int enter_message = 0x7f03002d;
		
		public static final int main = 0x7f03002e;
		public static final int main_tab_start = 0x7f03002f;
		
	}

	
}
