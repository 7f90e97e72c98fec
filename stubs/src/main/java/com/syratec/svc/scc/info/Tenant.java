// Stand-in for the platform's tenant.
package com.syratec.svc.scc.info;

public class Tenant {
    private String name;
    private Long sccId;
    private Long five9domainId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getSccId() {
        return sccId;
    }

    public void setSccId(Long sccId) {
        this.sccId = sccId;
    }

    public Long getFive9domainId() {
        return five9domainId;
    }

    public void setFive9domainId(Long five9domainId) {
        this.five9domainId = five9domainId;
    }
}
