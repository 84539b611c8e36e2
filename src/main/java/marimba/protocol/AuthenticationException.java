/*
 * Unchecked exception whose only content is the message passed to RuntimeException.
 */
package marimba.protocol;

public
class AuthenticationException extends RuntimeException
{
	public
	AuthenticationException(String val)
	{
		super(val);
	}
}
