/*
 * Carries an error message with a severity and an action code, both 0 unless given. One
 * constructor also records the message as the last message of a RequestAdmin.
 */
package tolk;

public class TolkException extends Exception {
	/**
	 * Action value a caller can check through getAction.
	 */
	public static final int RETRY = 1;
	private static final long serialVersionUID = 1L;
	private String error;
	private int severity;
	private int action = 0;

   public TolkException(String error) {
      severity = 0;
	  this.error = error; 
   }

   public TolkException(int severity, String error) {
      this.severity = severity;
	  this.error = error; 
   }

   public TolkException(int severity, String error, int action) {
      this.severity = severity;
	  this.error = error; 
	  this.action = action; 
   }

   public TolkException(int severity, String error, RequestAdmin ra) {
      this.severity = severity;
	  this.error = error; 
	  this.action = 0; 
      // A null RequestAdmin is allowed and only skips recording the message.
      if ( ra != null )
          ra.lastMessage = error;
   }

   /**
    * Formats as "severity-error-action", e.g. "2-timeout-1".
    */
   public String getInfo() { return "" + severity + "-" + error + "-" + action ; }
   public String toString() { return error ; } 
   public int    getSeverity() { return severity ; } 
   public int    getAction() { return action ; } 
}
