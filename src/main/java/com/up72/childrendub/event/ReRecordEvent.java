/*
 * Event with no fields; only its type distinguishes it.
 */
package com.up72.childrendub.event;

public class ReRecordEvent {
}
