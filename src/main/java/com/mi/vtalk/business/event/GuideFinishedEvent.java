/*
 * An empty marker type with no fields or behaviour; only its class identifies it.
 */
package com.mi.vtalk.business.event;

public class GuideFinishedEvent {
}
