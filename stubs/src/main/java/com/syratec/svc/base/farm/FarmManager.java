// Stand-in for the platform's farm manager: refuses route changes while an org is switched over.
package com.syratec.svc.base.farm;

import com.syratec.core.app.Session;
import com.syratec.svc.common.UserRole;
import com.syratec.svc.migration.SwitchoverMetadataManager;

public class FarmManager {

    public boolean canUpdateRoute(UserRole role, Session session, SwitchoverMetadataManager switchoverMetadataManager) {
        return !switchoverMetadataManager.isSwitchingOver(session.getOrgId());
    }
}
