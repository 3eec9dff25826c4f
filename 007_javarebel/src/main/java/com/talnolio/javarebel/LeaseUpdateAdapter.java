package com.talnolio.javarebel;

//
//  Class to act as an Adapter between LeaseManager and LeaseRenewer
//
final class LeaseUpdateAdapter implements LeaseRenewer.LeaseUpdater
{
    private LeaseManager leaseManager;


    LeaseUpdateAdapter(LeaseManager lm)
    {
        this.leaseManager = lm;
    }

    /**
     * Every lease the renewer obtains passes through the migration check before use.
     */
    @Override
    public Lease applyLease(Lease lease)
    {
        return leaseManager.migrateLease(lease);
    }

}
