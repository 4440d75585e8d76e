/*
 * Plain data holder for one menu entry; the constructor copies its five arguments straight into
 * package-visible fields, without checks.
 */
package nathan.apps.callcentremap;

public class MenuItem {
	
	
	int 	id;
	String  root_number;
	String 	menu_item;
	int 	parent_id;
	String 	dtmf_code;
	
	public MenuItem(int theId, String theRootNumber, String theMenuItem, int theParentId, String theDtmfCode){
		id 			= theId;
		root_number = theRootNumber;
		menu_item 	= theMenuItem;
		parent_id 	= theParentId;
		dtmf_code 	= theDtmfCode;
	}

}
