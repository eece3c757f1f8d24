/*
 * Names the kinds of request as plain constants that carry no data or behavior.
 */
package app.insider.push;

public enum RequestType {
	START,
	STOP,
	GDPR_GET,
	GDPR_SET,
	GEOFENCE_GET,
	GEOFENCE_NOTIFY,
	TEST_DEVICE,
	PROOF,
	RECOMMENDATION,
    MESSAGE_CENTER,
    EXCEPTION,
    ASSURANCE,
    IDENTITY, WIZARD,
    AMPLIFICATION, LOGGING, MAIL_SESSION,
}
