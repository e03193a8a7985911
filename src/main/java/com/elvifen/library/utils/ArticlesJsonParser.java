/*
 * Stream-parses a JSON array of article objects into ArticleDescriptor instances with Jackson.
 * parse checks that the root is an array and hands each element to parseArticle. parseArticle
 * fills the descriptor from "id", "rootPath" and the fields of a nested "metadata" object, using
 * _parseDate for date fields and _parseStringArray for keywords. parseArticle catches IOException
 * itself, logs it, and returns the descriptor as filled so far, which parse still adds to the
 * list.
 */
package com.elvifen.library.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.vo.ArticleDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ArticlesJsonParser {
	@Inject
	JsonFactory _jsonFactory;
	
	@Inject	
	public ArticlesJsonParser() {
	}
	
	public ArrayList<ArticleDescriptor> parse( InputStream in ) throws IOException {
		ArrayList<ArticleDescriptor> articleDescriptors = new ArrayList<ArticleDescriptor>();	
		
        // - Stream parsing for the articles
		JsonParser jp = _jsonFactory.createParser( in );
        // Returns null, not an empty list, when the root is not an array; an empty array [] yields
        // an empty list.
        if( JsonToken.START_ARRAY != jp.nextToken() ) { // the input must be an array of article objects
        	articleDescriptors = null;
    	} else {
            // Each pass starts on an article's START_OBJECT, which parseArticle then reads up to
            // its END_OBJECT.
            while( jp.nextToken() != JsonToken.END_ARRAY ) {  
                ArticleDescriptor articleDescriptor;
                articleDescriptor = parseArticle( jp );
                articleDescriptors.add( articleDescriptor );
            }    		
    	}
        return articleDescriptors;
	}
	
    private ArticleDescriptor parseArticle( JsonParser jp ) {
    	ArticleDescriptor articleDescriptor = new ArticleDescriptor();
        String fieldName;
        String fieldValue;
        
        try {
			// Each pass reads a field name and then steps onto its value, so the value is the
			// current token in every branch below.
			while( JsonToken.END_OBJECT != jp.nextToken() ) {//one article
				fieldName = jp.getCurrentName();
				jp.nextToken();
				if( "id".equals( fieldName ) ) {
					articleDescriptor.entityId = jp.getText();
				} else if( "type".equals( fieldName ) ) {
					// type is ignored
				} else if( "rootPath".equals( fieldName ) ) {
					// The path text is wrapped in a File without any check that it exists.
					articleDescriptor.root = new File( jp.getText() );
				} else if( "metadata".equals( fieldName ) ) {
					while( jp.nextToken() != JsonToken.END_OBJECT ) {//one field of metadata
						fieldName = jp.getCurrentName();
						jp.nextToken();
						fieldValue = jp.getText();
						// Jackson reports a JSON null as the text "null", so both "title": null
						// and "title": "NULL" leave the field at its default.
						if( (fieldValue == null) || "null".equalsIgnoreCase( fieldValue ) ) {
							//leave null for strings
						} else if( "entityName".equals( fieldName ) ) {
							articleDescriptor.name = fieldValue; 
						} else if( "title".equals( fieldName ) ) {
							articleDescriptor.title = fieldValue; 
						} else if( "socialShareUrl".equals( fieldName ) ) {
							articleDescriptor.socialShareUrl = fieldValue; 
						} else if( "modified".equals( fieldName ) ) {
							articleDescriptor.modified = _parseDate( fieldValue ); 
						} else if( "accessState".equals( fieldName ) ) {
							articleDescriptor.accessState = fieldValue; 
						} else if( "abstract".equals( fieldName ) ) {
							articleDescriptor.longAbstract = fieldValue; 
						} else if( "hideFromBrowsePage".equals( fieldName ) ) {
							// Boolean.valueOf is true only for "true", ignoring case; "yes" or "1"
							// gives false.
							articleDescriptor.hideFromBrowsePage = Boolean.valueOf( fieldValue );
						} else if( "availabilityDate".equals( fieldName ) ) {
							articleDescriptor.availabilityDate = _parseDate( fieldValue ); 
						} else if( "isAd".equals( fieldName ) ) {
							articleDescriptor.isAd = Boolean.valueOf( fieldValue );
						} else if( "adType".equals( fieldName ) ) {
							articleDescriptor.adType = fieldValue; 
						} else if( "shortTitle".equals( fieldName ) ) {
							articleDescriptor.shortTitle = fieldValue; 
						} else if( "adCategory".equals( fieldName ) ) {
							articleDescriptor.adCategory = fieldValue; 
						} else if( "category".equals( fieldName ) ) {
							articleDescriptor.category = fieldValue; 
						} else if( "version".equals(fieldName ) ) {
							articleDescriptor.version = fieldValue; 
						} else if( "shortAbstract".equals(fieldName ) ) {
							articleDescriptor.shortAbstract = fieldValue; 
						} else if( "authorUrl".equals(fieldName ) ) {
							articleDescriptor.authorUrl = fieldValue; 
						} else if( "department".equals(fieldName ) ) {
							articleDescriptor.department = fieldValue; 
						} else if( "advertiser".equals(fieldName ) ) {
							articleDescriptor.advertiser = fieldValue; 
						} else if( "articleText".equals(fieldName ) ) {
							articleDescriptor.articleText = fieldValue; 
						} else if( "importance".equals(fieldName ) ) {
							articleDescriptor.importance = fieldValue; 
						} else if( "published".equals(fieldName ) ) {
							articleDescriptor.published = _parseDate( fieldValue ); 
						} else if( "author".equals(fieldName ) ) {
							articleDescriptor.author = fieldValue; 
						} else if( "created".equals(fieldName ) ) {
							articleDescriptor.created = _parseDate( fieldValue ); 
						} else if( "keywords".equals(fieldName ) ) {
							// On an array value getText returned "[", so the null test above
							// passed and _parseStringArray continues from the START_ARRAY token.
							articleDescriptor.keywords = _parseStringArray( jp ); 
						} else {
							DpsLog.w( DpsLogCategory.PARSING, "Unrecognized field '%s'!", fieldName );
							// Skips the value of an unknown field when it is an object or array,
							// keeping the loop aligned with the next field name.
							jp.skipChildren();
						}							
					}//for each field of metadata
				}
			}//for each article's fields

		} catch (IOException e) {
			// The descriptor filled up to the failure is still returned, so parse adds a partial
			// article instead of stopping.
			DpsLog.e( DpsLogCategory.PARSING, e, "ArticleJsonParser.parseArticle failed" );
		}
		return articleDescriptor;
    }	
    
	private static ArrayList<String> _parseStringArray( JsonParser jp ) throws IOException {
        ArrayList<String> stringList = new ArrayList<String>();
        // Adds each element's text; a JSON null element is added as the string "null".
        while( jp.nextToken() != JsonToken.END_ARRAY ) {//field of list of keywords
        	stringList.add( jp.getText() );
        }
        return stringList;
    }

	private static Date _parseDate( String value ) {
		try {
			// Uses the deprecated Date(String) constructor; text it cannot parse throws
			// IllegalArgumentException, which becomes a logged warning and a null date.
			return new Date( value );
		} catch (IllegalArgumentException e) {
			DpsLog.w( DpsLogCategory.PARSING, "Unparseable date '%s'", value );
			return null;
		}
	}
}
