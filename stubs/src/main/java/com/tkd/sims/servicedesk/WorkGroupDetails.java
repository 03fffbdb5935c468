package com.tkd.sims.servicedesk;

/** Stand-in for the Sapphire IMS service desk type WorkGroupDetails, needed only so SapphireSD's signatures compile. */
public class WorkGroupDetails {
}
