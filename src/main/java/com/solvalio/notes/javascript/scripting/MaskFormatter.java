/*
 * Formats a raw string by walking a mask: 9, A and X each take the next digit, letter or
 * letter-or-digit, skipping and dropping input characters that don't fit. ? takes any character, *
 * copies the rest of the input, \ writes the next mask character literally, <, > and = switch
 * case, and any other mask character is copied. For example, mask "(999) 999" on "5551234" gives
 * "(555) 123".
 */
package com.solvalio.notes.javascript.scripting;

public class MaskFormatter{
	private String mask;

	public MaskFormatter( String mask ){
		this.mask = mask;
	}

	public String format( String input ){
		StringBuffer str = new StringBuffer();
		int pos = 0;
		// caseMode outlives each call, so every format starts with case unchanged.
		setCase( 0 );
		for( int i = 0; i < mask.length(); i++ ){
			// Checked before each mask character, so literals after the last consumed input are
			// never written: mask "99-" on "12" gives "12".
			if( pos >= input.length() )
				break;
			switch( mask.charAt( i ) ){
				case '9':
					while( pos < input.length() && !Character.isDigit( input.charAt( pos ) ) )
						pos++;
					if( pos < input.length() )
						str.append( applyCase( input.charAt( pos++ ) ) );
					break;
				case '?':
					str.append( applyCase( input.charAt( pos++ ) ) );
					break;
				case 'A':
					while( pos < input.length() && !Character.isLetter( input.charAt( pos ) ) )
						pos++;
					if( pos < input.length() )
						str.append( applyCase( input.charAt( pos++ ) ) );
					break;
				case 'X':
					while( pos < input.length() && !Character.isLetterOrDigit( input.charAt( pos ) ) )
						pos++;
					if( pos < input.length() )
						str.append( applyCase( input.charAt( pos++ ) ) );
					break;
				case '\\':
					str.append( mask.charAt( ++i ) );
					break;
				case '<':
					setCase( -1 ); // lower case
					break;
				case '>':
					setCase( 1 ); // upper case
					break;
				case '=':
					setCase( 0 ); // unchanged
					break;
				case '*':
					while( pos < input.length() )
						str.append( applyCase( input.charAt( pos++ ) ) );
					break;
				default:
					str.append( mask.charAt( i ) );
			}
		}
		return( str.toString() );
	}

	// -1 lower case, 1 upper case, anything else leaves characters unchanged
	private int caseMode;

	private char applyCase( char c ){
		if( caseMode == -1 ){
			return Character.toLowerCase( c );
		}
		if(caseMode == 1){
			return Character.toUpperCase( c );
		} else {
			return c;
		}
	}

	private void setCase( int cm ){
		caseMode = cm;
	}
}
