/*
 * Loads the fixed entity gl_myattention and, after printing a fixed marker line, prints the name
 * of each top-level multi-select basedata property that references bd_accountview.
 */
package kd.bos.ext.fi.bd.accountversion;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.MetadataServiceHelper;

public class MultiBaseDataupForAccver {
	
	private static final String BD_ACCOUNTVIEW = "bd_accountview";
	
	
	public static void test(){
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType("gl_myattention");
		System.out.println("aaaaaaaaaaa");
		DataEntityPropertyCollection collection = entityType.getProperties();
		// Only top-level properties are checked, so such fields inside entries are not printed.
		for (IDataEntityProperty property : collection) {
			if (property instanceof MulBasedataProp) {
				if(BD_ACCOUNTVIEW.equals(((MulBasedataProp) property).getBaseEntityId())){
					((MulBasedataProp) property).getOrgProp();
					System.out.println(property.getName());
				}
				
			}
		}
	}
}
