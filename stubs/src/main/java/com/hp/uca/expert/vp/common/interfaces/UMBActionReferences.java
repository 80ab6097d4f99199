package com.hp.uca.expert.vp.common.interfaces;

/**
 * Stand-in for the shared library's UMB action references.
 */
public interface UMBActionReferences {

    /** @return the action reference for trouble-ticket creation */
    String getUMBTroubleTicketActionReferenceCreateTT();

    /** @return the action reference for trouble-ticket association */
    String getUMBTroubleTicketActionReferenceAssociateTT();

    /** @return the action reference for trouble-ticket dissociation */
    String getUMBTroubleTicketActionReferenceDissociateTT();

    /** @return the action reference for trouble-ticket closure */
    String getUMBTroubleTicketActionReferenceCloseTT();

    /** @return the action reference for a trouble-ticket generic attribute */
    String getUMBTroubleTicketActionReferenceSetGenericAttribute();
}
