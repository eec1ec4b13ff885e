/*
 * Runs a JSON request on top of EMDataRequest. The constructors set a JSON content type and
 * install Read, which streams the response through an EMJsonParser. The parser reports each item
 * with its nesting level to OnItemParsed, which tracks the largest value of a chosen key at a
 * chosen level and forwards the item to a client listener. Parse errors arrive through a callback,
 * are stored, and are rethrown once parsing returns. ParseDidEnd can reject the result when a
 * status key falls below a minimum, and RequestDidEnd hands the outcome to the delegate once and
 * then clears it.
 */
package au.lorronia;

import au.quatetia.EMDebug;
import au.quatetia.EMException;

import java.io.InputStream;
import java.util.Date;
import java.util.Map;

public class EMNetJsonRequest<ResultT,RequestT> extends EMDataRequest< ResultT ,RequestT >
{

	
           private final EMJsonParser __parser    ;
           private AUItemEvent        __parseTemEvtListener ;
           private EMJsonParser.AUIParseEvent __parseEventListener ;
           private int    __valueLevel       ;
           private String __valueKey         ;
           private Object __maxValue         ;
           private Integer __minStatus       ;
           private String  __minStatusKey   ;
           private Exception __parseError ;


public EMNetJsonRequest( String sURL ) {
	   super( sURL ) ;
       // The error callback only stores the exception; Read rethrows it after ParseStream returns.
       __parser= new EMJsonParser(     this:: OnItemParsed, (e)-> this.__parseError = e  ) ;
       __requestHeaders.put( "Content-Type" , "application/json;  charset=utf-8" ) ;
       this._SetResponseReader( this::Read );
       this.__parser.SetDescription( sURL );
  }

	@Deprecated
	public EMNetJsonRequest(String URL, boolean disableSSLCheck)  {

		super( URL , disableSSLCheck) ;
        __parser= new EMJsonParser(     this:: OnItemParsed, (e)-> this.__parseError = e  ) ;
		__requestHeaders.put( "Content-Type" , "application/json;  charset=utf-8" ) ;
        this._SetResponseReader( this::Read );
		this.__parser.SetDescription( URL );
	}
	
	private RequestT Read( InputStream is  , int status_code , String contentType  ) throws Exception {
       final  RequestT readed =  (RequestT) __parser.ParseStream(  is  )          ;
       // Rethrowing here turns a parser-reported error into a failed read, even though the parser
       // returned a value.
       if ( __parseError != null ) throw __parseError ;
       return  readed            ;
	}
	
   @Override
   protected    void  RequestDidEnd(  ResultT result )
   {    if (__delegate != null ) {
            try {
                // If the delegate throws, it is called a second time with a null result and the
                // exception.
                __delegate.RequestEnd(__identifier, result, GetError());
            } catch(Exception e )
            {
                e.printStackTrace();
                __delegate.RequestEnd(__identifier, null, e);
            }
       }
	// Clearing the delegate and identifier means any later call reports nothing.
	__delegate = null;
        __identifier = null ;
  }

 @Override
 public EMNetJsonRequest<ResultT,RequestT> _SetIdentifier( Object identifier ) {
     super._SetIdentifier( identifier ) ;
     return this ;
 }

 @Override
 public EMNetJsonRequest<ResultT,RequestT> _SetCallback( EMIRequestResultHandler<ResultT> result ) {
     super._SetCallback( result ) ;
     return this ;
 }

 /**
  * @deprecated cannot get level , utilizar _OnItemParsed(AUIParseEvent client)
  */
 @Deprecated
 public EMNetJsonRequest<ResultT,RequestT> _OnItemParsed( AUItemEvent parseEvent )
  {
    this.__parseTemEvtListener = parseEvent ;
    return this ;
  }

 public EMNetJsonRequest<ResultT,RequestT> _OnItemParsed( EMJsonParser.AUIParseEvent parseEvent ) {
     this.__parseEventListener = parseEvent;
     return this ;
 }

  private void  OnItemParsed( Map<String , Object> item , int  level ) throws Exception
  {
      // The maximum is updated before the client sees the item. The level-aware listener takes
      // precedence, and the deprecated one is called only when none is set.
      BuildMaxValue( item , level )  ;
      if ( __parseEventListener != null  )
          __parseEventListener._OnItemParsed(item , level);
      else if ( __parseTemEvtListener != null )
              __parseTemEvtListener._OnItemParsed( item ) ;
     }

 /**
  *  Indique el nivel de donde obtener el valor , se utiliza 0 por default
  * @param level , nivel
  * @param valueKey , nombre del key
  * @param startValue , valor inicial
  */
 public EMNetJsonRequest<ResultT,RequestT>  _SetStartValue( int level , Object startValue , String valueKey ) {
       // level stays 0 when this is never called, and a null valueKey turns tracking off.
       // startValue sets the comparison type, so a Long start gives numeric comparisons.
       this.__valueLevel = level ;
       this.__valueKey   = valueKey ;
       this.__maxValue =   startValue ;
       return this ;
  }

  private void BuildMaxValue( Map<String, Object> item , int  level)
  {
      if ( __valueKey == null )
          return ;
      if ( level != __valueLevel )
          return ;
      Object valueToCompare = item.get( __valueKey ) ;
      // Items at other levels, or lacking the key, leave the maximum unchanged; with no start
      // value, the first value found becomes the maximum.
      if ( valueToCompare == null )
          return;
      if (this.__maxValue == null )
      {
          this.__maxValue = valueToCompare;
          return;
      }
      // The comparison follows the current maximum's type: Numbers as Long (the parser gives
      // them as text), Dates by after, Strings by compareTo, so "b" replaces "a".
      if  ( this.__maxValue instanceof Number ) {
          // For example, start 10 with values "7" then "15" ends at 15, stored as a Long. Text
          // that is not a whole number throws NumberFormatException out of OnItemParsed.
          long number = Long.parseLong( String.valueOf( valueToCompare ) ) ;
          if ( number > ((Number)__maxValue).longValue()  )
              this.__maxValue = number;
      } else if ( this.__maxValue instanceof Date ) {
          if  ( ((Date)valueToCompare).after( (Date) __maxValue  ) )
                this.__maxValue = valueToCompare;
      }else if ( this.__maxValue instanceof String ) {
          if  ( ((String)__maxValue).compareTo( (String) valueToCompare  ) < 0 )
                this.__maxValue = valueToCompare;
      }
      else
          EMDebug._W( this.getClass().getName()  , "Tipo maximo no soportado:" + valueToCompare ) ;
  }

    public Object _GetMaxValue()
    {
        return this.__maxValue ;
    }

    /**
     * Overlocad to implement client logic
     */
    public interface AUItemEvent
    {
        void _OnItemParsed( Map<String, Object>  item ) throws  Exception ;
    }


    public EMNetJsonRequest<ResultT,RequestT> _SetMinStatus(Integer value , String keyName )
    {
        this.__minStatus    = value;
        this.__minStatusKey = keyName ;
        return this ;
    }


    @Override
    protected ResultT ParseDidEnd(RequestT resultObject , String mimeType )
    {
        if ( __minStatusKey != null ) {
            // The status is read only from a top-level map; any other result gives null.
            String status = resultObject instanceof Map?((Map<String,String>) resultObject).get( __minStatusKey ):null ;
            // With a minimum set, a missing status also fails. For example, with minimum 2 and
            // status "1", error 14 is saved and the default result is returned without calling
            // super.ParseDidEnd.
            if ( __minStatus != null && ( status == null || Integer.parseInt( status ) < __minStatus ) ) {
                SaveError(new EMException( 14, "Status incorrecto: " + status  )  );
                return __defaultResult  ;
            }
        }
        return super.ParseDidEnd( resultObject , mimeType  );
    }

}
