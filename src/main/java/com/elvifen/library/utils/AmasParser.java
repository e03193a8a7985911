/*
 * Stream-parses a JSON permission response with Jackson into MasterAccount objects, each carrying
 * permissions and preflight publications. parsePermissionResponse opens the parser and turns JSON
 * syntax errors into IOException. _parsePermissionResponse walks the "masters" array and hands
 * nested values to _parsePermissions and _parsePublications, which uses _parseLinks. Each helper
 * is entered with the parser on the opening token of its value. It returns with the parser on the
 * matching closing token, so the caller's loop resumes at the next field. Unknown fields are
 * skipped, and entities are built only when both id and title were found.
 */
package com.elvifen.library.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.factory.EntityFactory;
import com.elvifen.library.model.preflight.MasterAccount;
import com.elvifen.library.model.preflight.PreflightPublication;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AmasParser {
	@Inject
	JsonFactory _jsonFactory;	
	
	@Inject
	EntityFactory _entityFactory;
	
	@Inject	
	public AmasParser() {
	}
	
	/**
	 * On success the result is a list, possibly empty; parse errors surface as an IOException
	 * carrying only the original message.
	 */
	public ArrayList<MasterAccount> parsePermissionResponse( InputStream response ) throws IOException {
		ArrayList<MasterAccount> result = null;
		JsonParser jp = null;
		try {
			jp = _jsonFactory.createParser( response );		
	        jp.nextToken();//we suppose that first token is START_OBJECT for root element 

	        result = _parsePermissionResponse( jp );

	        // The finally block closes the parser as well, covering the path where parsing throws.
	        jp.close();		
		} catch( JsonParseException e ) {
			DpsLog.d( DpsLogCategory.PARSING, e );
			throw new IOException( "Json parsing error : " + e.getMessage() );			
		} finally {
			if( null != jp ) {
				try {
					jp.close();
				} catch( IOException e ) { /* ignore */ }
			}
		}

		return result;
	}

	private ArrayList<MasterAccount> _parsePermissionResponse( JsonParser jp ) throws IOException {
		ArrayList<MasterAccount> result = new ArrayList<MasterAccount>();
		JsonToken token;
		String fieldName;

		// Only the root's first field is checked: for {"x":1,"masters":[...]} the name read here
		// is "x", so an empty list is returned.
		jp.nextToken();//first field of root object is expected to be "masters"
	
		if( "masters".equals( jp.getText() ) ) {
			jp.nextToken();//start of masters array
			// A "masters" value that is null or not an array also yields an empty list.
			if( jp.getCurrentToken() != JsonToken.START_ARRAY ) {
				return result;
			}
			// Each pass starts on one master's START_OBJECT; the inner loop consumes tokens up to
			// that object's END_OBJECT.
			while( (token = jp.nextToken()) != JsonToken.END_ARRAY ) {//loop in master elements
				String title = null, id = null;
				ArrayList<String> permissions = null;
				ArrayList<PreflightPublication> publications = null;
				//parse master object
		        while( jp.nextToken() != JsonToken.END_OBJECT ) {
        	        token = jp.getCurrentToken();
        	        // After a FIELD_NAME the parser is moved onto the value: scalars are read with
        	        // getText, and arrays go to a helper or are skipped; skipChildren does nothing
        	        // on a scalar, so unknown scalar fields cost one token.
        	        if( token == JsonToken.FIELD_NAME ) {
        	        	fieldName = jp.getCurrentName();
        	        	jp.nextToken();
        	        	if( "id".equals( fieldName ) ) {
        	        		id = jp.getText();
        	        	} else if( "title".equals( fieldName ) ) {
        	        		title = jp.getText();
        	        	} else if( "permissions".equals( fieldName ) ) {
        	        		permissions = _parsePermissions( jp );
        	        	} else if( "publications".equals( fieldName ) ) {
        	        		publications = _parsePublications( jp );
        	        	} else {
        	        		jp.skipChildren();
        	        	}
        	        } else if( token == JsonToken.START_ARRAY ) {
        	        	jp.skipChildren();
        	        } else if( token == JsonToken.START_OBJECT ) {
        	        	jp.skipChildren();
        	        }
        	    }//loop through master json object fields
				// A master missing id or title is dropped; permissions and publications stay null
				// when their fields are absent.
				if( title != null && id != null ) { 
					result.add( _entityFactory.createMasterAccount( id, title, permissions, publications ) );
				}
			}		
		}
		return result;
	}
	
	/*
	 * Parses an array of publication objects with the fields "id", "title", "name",
	 * "permissions" and "_links" (whose "producer" link is used).
	 */
	private ArrayList<PreflightPublication> _parsePublications( JsonParser jp ) throws IOException {
		ArrayList<PreflightPublication> result = new ArrayList<PreflightPublication>();
		JsonToken token;
		String fieldName;

		// Each pass starts on one publication's START_OBJECT and ends at the array's END_ARRAY.
		while( (token = jp.nextToken()) != JsonToken.END_ARRAY ) {//first field in publications array
			String title = null, id = null, name = null;
			ArrayList<String> permissions = null;
			Map<String, String> links = null;
			//parse publication object
	        while( jp.nextToken() != JsonToken.END_OBJECT ) {
    	        token = jp.getCurrentToken();
    	        if( token == JsonToken.FIELD_NAME ) {
    	        	fieldName = jp.getCurrentName();
    	        	jp.nextToken();
    	        	if( "id".equals( fieldName ) ) {
    	        		id = jp.getText();
    	        	} else if( "title".equals( fieldName ) ) {
    	        		title = jp.getText();
    	        	} else if( "name".equals( fieldName ) ) {
    	        		name = jp.getText();
    	        	} else if( "permissions".equals( fieldName ) ) {
    	        		permissions = _parsePermissions( jp );
    	        	} else if( "_links".equals( fieldName ) ) {
    	        		links = _parseLinks( jp ); 
    	        	} else {
    	        		jp.skipChildren();
    	        	}
    	        } else if( token == JsonToken.START_ARRAY ) {
    	        	jp.skipChildren();
    	        } else if( token == JsonToken.START_OBJECT ) {
    	        	jp.skipChildren();
    	        }
    	    }//loop through publication json object fields
			if( id != null && title != null ) {
				// Only the "producer" link's href is kept; it is null when there is no "_links"
				// field or no producer entry.
				result.add( _entityFactory.createPreflightPublication( id, title, name, links != null ? links.get( "producer" ) : null, permissions ) );
			}
		}		
		return result;
	}

	/**
	 * Reads an object of named link objects into name to href; for example
	 * {"producer":{"href":"p"},"self":{"rel":"x"}} gives {producer=p}, because entries without an
	 * href are left out.
	 */
	private Map<String, String> _parseLinks( JsonParser jp ) throws IOException {
		Map<String, String> result = new HashMap<String, String>();
		JsonToken token;
		String fieldName;
		while( (token = jp.nextToken()) != JsonToken.END_OBJECT ) {//first field of links object
			//get key for map
			String key = jp.getCurrentName();
			String href = null;
			// Moves from the link's name onto the START_OBJECT of its value, so the inner loop
			// begins at the link's first field.
			jp.nextToken();
			while( (token = jp.nextToken()) != JsonToken.END_OBJECT ) {//first field of link object
				fieldName = jp.getCurrentName();
	        	jp.nextToken();
				if( "href".equals( fieldName ) ) {
					href = jp.getText();
				} else {
					jp.skipChildren();
				}
			}//while nextToken in link object
			if( null != href ) {
				result.put( key, href );
			}
		}//while nextToken in links object		
		return result;
	}

	private ArrayList<String> _parsePermissions(JsonParser jp) throws IOException {
		JsonToken token;		
		ArrayList<String> result = new ArrayList<String>();
		// Only string elements are kept: ["read", 5, "write"] yields [read, write].
		while( (token = jp.nextToken()) != JsonToken.END_ARRAY ) {
	        token = jp.getCurrentToken();
	        if( token == JsonToken.VALUE_STRING ) {
	        	result.add( jp.getValueAsString() );
	        }
		}
		return result;
	}


}
