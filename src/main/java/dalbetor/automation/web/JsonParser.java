/*
 * Converts DalbeTorClientToAutomation objects to and from JSON text through one Gson instance with
 * a custom serializer and deserializer registered for that class. The serializer walks the
 * object's public fields by reflection and skips deprecated, static, transient and null ones. It
 * renames keys from WebJsonAttribute, nests "transacao_"-prefixed fields under a "transacao"
 * object, splits receipt text into line arrays and adds a computed "sucesso" flag. The
 * deserializer reverses the key mapping into an object built with an empty-string argument. Both
 * directions pass string values through the TranslateValue options and the Translate helper.
 */
package dalbetor.automation.web;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import lib.type.VBIDatetime;
import lib.type.VeSDecimal;
import lib.type.VeSInteger;
import lib.type.VeSString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dalbetor.automation.DalbeTorClientToAutomation;
import dalbetor.client.util.ObjectUtils;

/**
 * Each instance owns its own Gson. The builder's exclusion, null and pretty-print settings reach
 * the custom adapters only through the final output and the context fallbacks, because both
 * adapters read fields themselves.
 */
public class JsonParser {
	
    /**
     * Each custom adapter covers one direction only; registering both puts reading and writing of
     * DalbeTorClientToAutomation under this class.
     */
    private final Gson gson = new GsonBuilder()
    		// Mostra o json de maneira já formatada
    		.setPrettyPrinting()
    		
    		// Fields static não serão consideradas
    		.excludeFieldsWithModifiers(Modifier.STATIC)
    		// Fields transient e static não serão consideradas
    		.excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC)
    		
    		// Exibe os valores 'null' ao transformar o object em Json
    		.serializeNulls()
    		
            // Registra o serializador personalizado
            .registerTypeAdapter(DalbeTorClientToAutomation.class, new DalbeTorClientToAutomationSerializer())
            // Registra o deserializador personalizado
            .registerTypeAdapter(DalbeTorClientToAutomation.class, new DalbeTorClientToAutomationDeserializer())
            
            .create();

    // Cria um serializador personalizado
    private static class DalbeTorClientToAutomationSerializer implements JsonSerializer<DalbeTorClientToAutomation> {
    	
    	/**
    	 * Used only when a reflective field read fails. The failing field is left out of the JSON
    	 * and the loop goes on.
    	 */
    	private final Logger LOG = LoggerFactory.getLogger(DalbeTorClientToAutomationSerializer.class);
    	
        /**
         * Builds a fresh tree on each call. The JSON key order follows the order getFields
         * returns. jsonCurrentObject is switched per field between the top-level object and the
         * nested "transacao" object, so each field lands in the right place whatever its position.
         */
        @Override
        public JsonElement serialize(DalbeTorClientToAutomation src, Type typeOfSrc, JsonSerializationContext context) {
        	
        	// jsonObject is the returned root. jsonCurrentObject is only the target that the
        	// current field is written into.
        	var jsonObject = new JsonObject();
        	JsonObject jsonCurrentObject = new JsonObject();
        	
        	// Indica o sucesso conforme o retorno e a existência de comprovantes
        	if(Objects.nonNull(src.retorno)) {
        		
        		// && binds tighter than ||, so this reads (retorno is 0 and at least one receipt
        		// copy is non-blank) or retorno is 1. For example, retorno 0 with both copies null
        		// gives false. Retorno 0 with a non-blank 2via gives true. Retorno 1 gives true
        		// with no receipts.
        		boolean sucesso = Objects.equals(src.retorno, VeSInteger.ZERO)
        				&& (Objects.nonNull(src.transacao_comprovante_1via)
        						&& !src.transacao_comprovante_1via.trim().isEmpty()
        						|| Objects.nonNull(src.transacao_comprovante_2via)
        						&& !src.transacao_comprovante_2via.trim().isEmpty())
        				|| Objects.equals(src.retorno, VeSInteger.ONE);
        		// Added before any field, so "sucesso" comes first in the output. It is omitted
        		// entirely when retorno is null.
        		jsonObject.addProperty("sucesso", sucesso);
        	}
        	
        	// getFields returns only public fields, inherited ones included, so non-public fields
        	// are never written.
        	for(var field : src.getClass().getFields()) {
        		
        		try {

        			var annotationWebJsonAttribute = field.getAnnotation(WebJsonAttribute.class);
        			var annotationTranslateValue = field.getAnnotation(TranslateValue.class);
                	
                	field.setAccessible(true);
                	var value = field.get(src);
                	var keyName = field.getName();
                	boolean isNoArrayType = false;
                	boolean translateEnable = false;
                	
                    // Null values are never written here, even though the builder calls
                    // serializeNulls. A JSON null can still appear through the explicit
                    // addProperty calls further down.
                    if(
                			  // Ignora fields 'Deprecated'
                			  !Objects.nonNull(field.getAnnotation(Deprecated.class))
                			
                			  // Ignora fields 'Static'
                	          && !Modifier.isStatic(field.getModifiers())
                	          
                	          // Ignora fields 'Transient'
                	          && !Modifier.isTransient(field.getModifiers())
                	          
                	          // Ignora os fields preenchidos como null
                			  && value != null) {
                		
	            		// Fields without WebJsonAttribute keep their Java name, use array output
	            		// and get no translation, even when they carry TranslateValue.
	            		if(Objects.nonNull(annotationWebJsonAttribute)) {
	            			
	            			translateEnable = annotationWebJsonAttribute.translateValue() 
	            					|| Objects.nonNull(annotationTranslateValue);
	            			
	            			// An ignored field is dropped before any key or nesting work, so it
	            			// also never creates the "transacao" object.
	            			if(annotationWebJsonAttribute.ignore()) continue;
	            			
	            		    // A null or blank name falls back to the Java field name.
	            		    if(Objects.nonNull(annotationWebJsonAttribute.name())
	            		    		&& !annotationWebJsonAttribute.name().trim().isEmpty())
	            		    	keyName = annotationWebJsonAttribute.name();
	            			else keyName = field.getName();
	            		    
		        			// When servico is exactly the string "consultar", array fields are
		        			// always written as arrays. The key may also switch to
		        			// arrayTypeAlternativeName, and that key can itself carry the
		        			// "transacao_" prefix.
		        			isNoArrayType = annotationWebJsonAttribute.noArrayType();
		        			
		        			// Atualiza o nome da keyName conforme serviço
		        			if(Objects.equals(src.servico, "consultar")) {
		        				isNoArrayType = false;
		        				if(Objects.nonNull(annotationWebJsonAttribute.arrayTypeAlternativeName())
	            		    			&& !annotationWebJsonAttribute.arrayTypeAlternativeName().trim().isEmpty())
		        					keyName = annotationWebJsonAttribute.arrayTypeAlternativeName();
		        			}
	            		}
	        			
	            		// Caso tenha o padrão "transacao" utilizado na DalbeTor, então ele retira
	            		var transacaoIndex = keyName.indexOf("_");
	            	    // The check runs on the final key, renamed or not. For example,
	            	    // "transacao_valor" has its first underscore at index 9, substring(0, 10)
	            	    // is "transacao_", and the value is written as "valor" inside "transacao".
	            	    // A key starting with "_" gives index 0 and stays at the top level.
	            	    if(transacaoIndex > 0 && keyName.substring(0, transacaoIndex + 1).equals("transacao_")) {
	            	    	keyName = keyName.substring(transacaoIndex + 1);
	            	    	
	            	    	// The nested object is created on the first prefixed field and reused
	            	    	// after that. It is added before the value is checked, so a prefixed
	            	    	// field holding only a blank string still leaves an empty "transacao"
	            	    	// object.
	            	    	var jsonElement = jsonObject.get("transacao");
	            	    	// Limpa o objeto anterior, pois será um novo
	            	        if(jsonElement == null) {
	            	        	jsonCurrentObject = new JsonObject();
	            	        	jsonObject.add("transacao", jsonCurrentObject);
	            	        }
	            	        
	            	        // Atribui ao objeto atual
	            	        else if(jsonElement.isJsonObject()) {
	            	           jsonCurrentObject = jsonElement.getAsJsonObject();
	            	       	}
	            		}else{
	            			
	            			// Atribui ao objeto atual
	            			jsonCurrentObject = jsonObject;
	            		}

	            	    // Tratativas para a List 1Via
	            	    if(keyName.equals("comprovante_1via")) {

	            	        // These receipt keys are matched after prefix removal, so
	            	        // transacao_comprovante_1via is handled here. The value must be a
	            	        // String. split drops trailing empty strings and keeps inner ones:
	            	        // "L1\r\n\r\nL2\r\n" becomes ["L1", "", "L2"]. The continue skips
	            	        // translation and the type dispatch below.
	            	        var receiptFirstPart = (String) value;
	            	        var arrayElements = receiptFirstPart.split("\r\n");
	            	        var jsonArray = new JsonArray();
	            	        for(String element : arrayElements) {
	            	            jsonArray.add(element);
	            	        }
	            	        if(!jsonArray.isEmpty())
	            	        	jsonCurrentObject.add("comprovante_1via", jsonArray);
	            	        continue;
	            	    }
	            	    
	            	    // Tratativas para o List 2Via
	            	    else if(keyName.equals("comprovante_2via")) {
	            	        
	            	    	var receiptSecondPart = (String) value;
	            	        var arrayElements = receiptSecondPart.split("\r\n");
	            	        var jsonArray = new JsonArray();
	            	        for(String element : arrayElements) {
	            	            jsonArray.add(element);
	            	        }
	            	        if(!jsonArray.isEmpty())
	            	        	jsonCurrentObject.add("comprovante_2via", jsonArray);
	            	        continue;
	            	    }
	            	    
	            	    // Tratativas para a List Resumido
	            	    else if(keyName.equals("comprovante_resumido")) {
	            	    	
	            	        // Only "\r\n" separates lines, so a receipt that uses bare "\n" stays
	            	        // a single array element.
	            	        var receiptResumed = (String) value;
	            	        var arrayElements = receiptResumed.split("\r\n");
	            	        var jsonArray = new JsonArray();
	            	        for(String element : arrayElements) {
	            	            jsonArray.add(element);
	            	        }
	            	        if(!jsonArray.isEmpty())
	            	        	jsonCurrentObject.add("comprovante_resumido", jsonArray);
	            	        continue;
	            	    }
			        	
			        	// Tipo String
		        		else if(value instanceof String) {
		        			
		        			// Blank strings are left out. Non-blank ones go through
		        			// translateToJson with this field's TranslateValue options.
		        			var stringValue = (String) value;
			        		if(!stringValue.trim().isEmpty())
			        			jsonCurrentObject.addProperty(keyName, 
		        						JsonParser.translateToJson(annotationTranslateValue,
		        						translateEnable, stringValue));
			        	}
		
			        	// Tipo VeSInteger
			        	else if(value instanceof VeSInteger) {
			        		
		        			// Written as the toString text, so it becomes a quoted JSON string.
		        			// The deserializer reads these types back only from string primitives,
		        			// which keeps the round trip working.
		        			jsonCurrentObject.addProperty(keyName, value.toString());
			        	}
			        	
			        	// Tipo VeSDecimal
			        	else if(value instanceof VeSDecimal) {
			        		
		        			jsonCurrentObject.addProperty(keyName, value.toString());
			        	}
			        	
			        	// Tipo VBIDatetime
			        	else if(value instanceof VBIDatetime) {

			        		jsonCurrentObject.addProperty(keyName, value.toString());
		        		}
    		        	
    		        	// Tipo String[]
    		        	else if(value instanceof String[]) {  
    		        		
    		        		// The whole field is left out when the array is empty or every element
    		        		// is null or blank.
    		        		var stringValues = (String[]) value;
		        			
		        			if(stringValues.length > 0 && hasNonBlankElements(stringValues)) {
		        				
		        				if(!isNoArrayType) {
				        		
		        					// In array mode, null and blank elements are dropped and
		        					// elements are not translated. For example, {"", "A", null}
		        					// becomes ["A"].
		        					var jsonArray = new JsonArray();
		        					for(String stringValue : stringValues) {
					        			
						        		if(stringValue != null && !stringValue.trim().isEmpty())
						        			jsonArray.add(stringValue);
						        	}
				        			
		        					if(!jsonArray.isEmpty())
		        						jsonCurrentObject.add(keyName, jsonArray);
		        				}else {
		        					
		        					// Only element 0 is written, and it is translated, even when
		        					// element 0 is blank and a later one is not. For example, {"
		        					// ", "B"} writes " ".
		        					jsonCurrentObject.addProperty(keyName, JsonParser.translateToJson(
		        							annotationTranslateValue, translateEnable, stringValues[0]));
		        				}
		        			}
		        		}
    		        	
    		        	// Tipo VeSInteger[]
    		        	else if(value instanceof VeSInteger[]) {
    		        		
    		        		// Null elements are skipped. Non-null ones are written as toString
    		        		// text with no blank check.
    		        		var veSIntegerValue = (VeSInteger[]) value;
		        			
		        			if(veSIntegerValue.length > 0) {
		        				
		        				if(!isNoArrayType) {
				        		
		        					var jsonArray = new JsonArray();
		        					for(var veSIntegerElement : veSIntegerValue) {
					        			
						        		if(veSIntegerElement != null)
						        			jsonArray.add(veSIntegerElement.toString());
						        	}
				        			
		        					if(!jsonArray.isEmpty())
		        						jsonCurrentObject.add(keyName, jsonArray);
		        				}else {
		        					
		        					// VeSInteger can only reach the Number overload of
		        					// addProperty, so this value is written as a JSON number, not
		        					// the quoted text used for a single VeSInteger; the array
		        					// elements above go out as that text.
		        					jsonCurrentObject.addProperty(keyName, veSIntegerValue[0]);
		        				}
		        			}
		        		}
    		        	
    		        	// Tipo VeSDecimal[]
    		        	else if(value instanceof VeSDecimal[]) {
    		        		
    		        		var veSDecimalValue = (VeSDecimal[]) value;
		        			
		        			if(veSDecimalValue.length > 0) {
		        				
		        				if(!isNoArrayType) {
				        		
		        					var jsonArray = new JsonArray();
		        					for(var veSDecimalElement : veSDecimalValue) {
					        			
						        		if(veSDecimalElement != null)
						        			jsonArray.add(veSDecimalElement.toString());
						        	}
				        			
		        					if(!jsonArray.isEmpty())
		        						jsonCurrentObject.add(keyName, jsonArray);
		        				}else {
		        					
		        					// Unlike the array branch, the first element is passed to
		        					// addProperty directly rather than as its toString text.
		        					jsonCurrentObject.addProperty(keyName, veSDecimalValue[0]);
		        				}
		        			}
		        		}

    		        	// Tipo VBIDatetime[]
    		        	else if(value instanceof VBIDatetime[]) {  
    		        		
    		        		var vbiValues = (VBIDatetime[]) value;
		        			
		        			if(vbiValues.length > 0) {
		        				
		        				if(!isNoArrayType) {
				        		
		        					var jsonArray = new JsonArray();
		        					for(var vbiElement : vbiValues) {
					        			
						        		if(vbiElement != null)
						        			jsonArray.add(vbiElement.toString());
						        	}
				        			
		        					if(!jsonArray.isEmpty())
		        						jsonCurrentObject.add(keyName, jsonArray);

		        				}else {
		        					
		        					// A null first element gives a null String. addProperty then
		        					// stores a JSON null, and serializeNulls keeps it in the
		        					// output.
		        					jsonCurrentObject.addProperty(keyName, Objects.toString(vbiValues[0], null));
		        				}
		        			}
		        		}

    		        	// Valores não previstos
    		        	else {
    		        		
							// Any other type is handed to Gson's own serialization with no
							// translation. A JSON null result is not added.
							var jsonElement = context.serialize(value);
    		        		if(!jsonElement.isJsonNull())
	        					jsonCurrentObject.add(keyName, jsonElement);
    		        	}
                	}
        		}
        		catch (IllegalAccessException e) {
        			
        			LOG.error("Erro ao acessar o campo {}: {}", field.getName(), e.getMessage());
    			}
        	}
        	
        	return jsonObject;
        }
        
        /**
         * Returns true at the first element that is non-null and not blank. It returns false for
         * an empty array or one holding only nulls and blanks, such as {null, " "}.
         */
        private boolean hasNonBlankElements(String[] elements) {
        	
        	for(var element : elements) {
        		
        		if(element != null && !element.trim().isEmpty())
        			return true;
        	}
        	return false;
        }
    }

    // Cria um deserializador personalizado
    private static class DalbeTorClientToAutomationDeserializer implements JsonDeserializer<DalbeTorClientToAutomation> {
    	
    	/**
    	 * Logs field-level failures. The field keeps its default and the next field is processed.
    	 */
    	private final Logger LOG = LoggerFactory.getLogger(DalbeTorClientToAutomationDeserializer.class);
    	
        /**
         * Starts from the object built with "" and overwrites only the fields whose keys are
         * present and usable. Everything else keeps the constructor's values. Unlike serialize, it
         * does not apply the "consultar" alternative name or noArrayType, and it skips only
         * deprecated fields.
         */
        @Override
        public DalbeTorClientToAutomation deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        	var obj = new DalbeTorClientToAutomation("");
        	
        	// Any JSON that is not an object, such as an array or a primitive, yields the default
        	// object unchanged.
        	if(!json.isJsonObject()) return obj;

        	var jsonObject = json.getAsJsonObject();
        	
        	// Static and transient public fields are not filtered here, so a key matching their
        	// mapped name is also written into them.
        	for(var field : obj.getClass().getFields()) {
        		
        		try {
        			
        			var annotationWebJsonAttribute = field.getAnnotation(WebJsonAttribute.class);
        			var annotationTranslateValue = field.getAnnotation(TranslateValue.class);
                    field.setAccessible(true);
                    
                    var keyName = field.getName();
                	boolean translateEnable = false;
                	
                    if(!Objects.nonNull(field.getAnnotation(Deprecated.class))) {
                    	
	            		if(Objects.nonNull(annotationWebJsonAttribute)) {

	            			if(annotationWebJsonAttribute.ignore()) continue;
	            			
	            		    if(Objects.nonNull(annotationWebJsonAttribute.name())
	            		    		&& !annotationWebJsonAttribute.name().trim().isEmpty())
	            		    	keyName = annotationWebJsonAttribute.name();
	            			else keyName = field.getName();
	            		    // Computed only for annotated fields, as in serialize. Unannotated
	            		    // fields never auto-translate.
	            		    translateEnable = annotationWebJsonAttribute.translateValue() 
	            					|| Objects.nonNull(annotationTranslateValue);
	            		}
	            		
	            		JsonObject jsonCurrentObject;
	            		
	        			// startsWith accepts the same keys as the serializer's underscore check.
	        			// For example, "transacao_valor" is read as "valor" inside "transacao".
	        			if(keyName.startsWith("transacao_")) {
	        				
	        				// When the nested object is absent, every prefixed field keeps its
	        				// default.
	        				if(!jsonObject.has("transacao")) continue;
	        				
	        				// If "transacao" is present but is not an object, getAsJsonObject
	        				// throws IllegalStateException. Neither catch block handles it, so it
	        				// leaves deserialize.
	        				jsonCurrentObject = jsonObject.get("transacao").getAsJsonObject();
	        				
	        				var transacaoIndex = keyName.indexOf("_");
	        				keyName = keyName.substring(transacaoIndex + 1);
	        			}
	        			else jsonCurrentObject = jsonObject;

	        			// An absent key and an explicit JSON null both leave the field at its
	        			// default.
	        			if(jsonCurrentObject.has(keyName)) {

	        				var elementJson = jsonCurrentObject.get(keyName);
	        				if(elementJson.isJsonNull()) continue;
	        				
		        			// Tipo String
		        			if(field.getType() == String.class) {
		        				
		        				// Only JSON strings are accepted. Numbers, booleans, arrays and
		        				// objects leave the field unchanged, as do blank strings.
		        				if(elementJson.isJsonPrimitive() && elementJson.getAsJsonPrimitive().isString()) {
		        		            
		        					var stringValue = elementJson.getAsString();
		        		            if (stringValue != null && !stringValue.trim().isEmpty()) {
		        		            	field.set(obj, JsonParser.translateToVSPague(annotationTranslateValue,
		        		            			translateEnable, stringValue));
		        		            }
		        		        }
		        			}
		        			
		        			// Tipo VeSInteger
		        			else if(field.getType() == VeSInteger.class) {
		        				
		        				// A bare JSON number such as 5 is ignored here. Only the quoted
		        				// form that serialize writes, such as "5", is converted.
		        				if(elementJson.isJsonPrimitive() && elementJson.getAsJsonPrimitive().isString()) {
		        		            
		        					var stringValue = elementJson.getAsString();
		        					if (stringValue != null && !stringValue.trim().isEmpty())
		        						field.set(obj, ObjectUtils.getObject(VeSInteger.class, stringValue));
		        				}
		        			}
		        			
		        			// Tipo VeSDecimal
		        			else if(field.getType() == VeSDecimal.class) {
		        				
		        				if(elementJson.isJsonPrimitive() && elementJson.getAsJsonPrimitive().isString()) {
		        		            
		        					var stringValue = elementJson.getAsString();
		        				    if (stringValue != null && !stringValue.trim().isEmpty())
		        				    	field.set(obj, ObjectUtils.getObject(VeSDecimal.class, stringValue));
		        				}
		        			}
		        			
		        			// Tipo VBIDatetime
		        			else if(field.getType() == VBIDatetime.class) {
		        				
		        				if(elementJson.isJsonPrimitive() && elementJson.getAsJsonPrimitive().isString()) {
		        		            
		        				    var stringValue = elementJson.getAsString();
		        				    if (stringValue != null && !stringValue.trim().isEmpty())
		        				    	field.set(obj, ObjectUtils.getObject(VBIDatetime.class, stringValue));
		        				}
		        			}		
		        			
		        			// Tipo String[]
		        			else if(field.getType() == String[].class) {
		        				
		        				// In an array, only non-blank string elements are kept, each
		        				// translated. A result with no elements leaves the field at its
		        				// default.
		        				if(elementJson.isJsonArray()) {
		        					
		        		   			var jsonArray = elementJson.getAsJsonArray();
		        		               
		        		   			var stringList = new ArrayList<String>();
		        		   			for(var arrayElement : jsonArray) {
		        		   				if(!arrayElement.isJsonNull() && arrayElement.isJsonPrimitive() 
		        		   						&& arrayElement.getAsJsonPrimitive().isString()) {
		        		                   
		        		   					var stringValue = arrayElement.getAsString();
		        							if(stringValue != null && !stringValue.trim().isEmpty()) stringList
		        									.add(JsonParser.translateToVSPague(annotationTranslateValue,
		        											translateEnable, stringValue));
		        						}
		        					}
		        		               
		        		   			if(!stringList.isEmpty()) field.set(obj, stringList.toArray(new String[0]));
		        		   		}else {
		        		   			
		        		   			// A non-array value becomes a one-element array, which accepts
		        		   			// the single value written in noArrayType mode. There is no
		        		   			// blank check here. getAsString on a JSON object throws
		        		   			// UnsupportedOperationException, which is not caught.
		        		   			var stringValue = elementJson.getAsString();
		        		   			field.set(obj, new String[] {
		        		   					JsonParser.translateToVSPague(annotationTranslateValue, translateEnable, stringValue)});
		        		   		}
		        			}

		        			// Tipo VeSInteger[]
		        			else if(field.getType() == VeSInteger[].class) {
		        				
		        				if(elementJson.isJsonArray()) {
		        					
		        		   			var jsonArray = elementJson.getAsJsonArray();
		        		               
		        		   			var stringList = new ArrayList<VeSInteger>();
		        		   			for(var arrayElement : jsonArray) {
		        		   				// Numeric elements are skipped, so ["1", 2] yields only
		        		   				// the element built from "1".
		        		   				if(!arrayElement.isJsonNull() && arrayElement.isJsonPrimitive() 
		        		   						&& arrayElement.getAsJsonPrimitive().isString()) {
		        		                   
		        		   					var stringValue = arrayElement.getAsString();
		        							if(stringValue != null && !stringValue.trim().isEmpty()) stringList
		        									.add(ObjectUtils.getObject(VeSInteger.class, stringValue));
		        						}
		        					}
		        		               
		        		   			if(!stringList.isEmpty()) field.set(obj, stringList.toArray(new VeSInteger[0]));
		        		   		}else {
		        		   			
		        		   			// getAsString also returns the text of a JSON number. This
		        		   			// lets the number written by serialize's noArrayType branch
		        		   			// for VeSInteger be read back here.
		        		   			var stringValue = elementJson.getAsString();
		        		   			field.set(obj, new VeSInteger[] {
		        		   					ObjectUtils.getObject(VeSInteger.class, stringValue)});
		        		   		}
		        			}

		        			// Tipo VeSDecimal[]
		        			else if(field.getType() == VeSDecimal[].class) {
		        				
		        				if(elementJson.isJsonArray()) {
		        					
		        		   			var jsonArray = elementJson.getAsJsonArray();
		        		               
		        		   			var stringList = new ArrayList<VeSDecimal>();
		        		   			for(var arrayElement : jsonArray) {
		        		   				if(!arrayElement.isJsonNull() && arrayElement.isJsonPrimitive() 
		        		   						&& arrayElement.getAsJsonPrimitive().isString()) {
		        		                   
		        		   					var stringValue = arrayElement.getAsString();
		        							if(stringValue != null && !stringValue.trim().isEmpty()) stringList
		        									.add(ObjectUtils.getObject(VeSDecimal.class, stringValue));
		        						}
		        					}
		        		               
		        		   			if(!stringList.isEmpty()) field.set(obj, stringList.toArray(new VeSDecimal[0]));
		        		   		}else {
		        		   			
		        		   			var stringValue = elementJson.getAsString();
		        		   			field.set(obj, new VeSDecimal[] {
		        		   					ObjectUtils.getObject(VeSDecimal.class, stringValue)});
		        		   		}
		        			}
		        			
		        			// Tipo VBIDatetime[]
		        			else if(field.getType() == VBIDatetime[].class) {
		        				
		        				if(elementJson.isJsonArray()) {
		        					
		        		   			var jsonArray = elementJson.getAsJsonArray();
		        		               
		        		   			var stringList = new ArrayList<VBIDatetime>();
		        		   			for(var arrayElement : jsonArray) {
		        		   				if(!arrayElement.isJsonNull() && arrayElement.isJsonPrimitive() 
		        		   						&& arrayElement.getAsJsonPrimitive().isString()) {
		        		                   
		        		   					var stringValue = arrayElement.getAsString();
		        							if(stringValue != null && !stringValue.trim().isEmpty()) stringList
		        									.add(ObjectUtils.getObject(VBIDatetime.class, stringValue));
		        						}
		        					}
		        		               
		        		   			if(!stringList.isEmpty()) field.set(obj, stringList.toArray(new VBIDatetime[0]));
		        		   		}else {
		        		   			
		        		   			var stringValue = elementJson.getAsString();
		        		   			field.set(obj, new VBIDatetime[] {
		        		   					ObjectUtils.getObject(VBIDatetime.class, stringValue)});
		        		   		}
		        			}
		        			
	        				// Valores não previstos
		        			else {
		        				
			        			// Other field types are delegated to Gson using the field's
			        			// declared type. A JsonParseException from that call is caught
			        			// below and the field is skipped.
			        			Object stringValue = context.deserialize(elementJson, field.getType());
			        			if(stringValue != null) field.set(obj, stringValue);
			        		}
	        			}
                    }
        		}
        		catch (IllegalAccessException e) {
    				
        			// Raised by field.set, for example on a final field. Only this field keeps its
        			// default value.
        			LOG.error("Erro ao definir o campo {}: {}", field.getName(), e.getMessage());
    			}
        		catch (JsonParseException e) {
        			
        			// Malformed data for one field skips only that field. The rest of the object
        			// is still filled.
        			LOG.error("Erro ao parsear o campo {}: {}", field.getName(), e.getMessage());
        		}
        	}
        	
            return obj;
        }
    }

    /**
     * A null argument gives "{}" without calling Gson. Otherwise the output is pretty-printed and
     * produced by the custom serializer.
     */
    public String toJson(DalbeTorClientToAutomation obj) {
    	
    	if(obj == null) return "{}";
        return gson.toJson(obj);
    }

    /**
     * Null or blank text gives a default object. Malformed JSON throws JsonSyntaxException. The
     * literal text "null" makes Gson return null.
     */
    public DalbeTorClientToAutomation fromJson(String json) throws JsonSyntaxException {
    	
    	if(json == null || json.trim().isEmpty()) return new DalbeTorClientToAutomation("");
        return gson.fromJson(json, DalbeTorClientToAutomation.class);
    }
    
    /**
     * Used when reading JSON. The first option whose from equals the value supplies the result,
     * taken from its to. When no option matches and ignoreDefaultTranslation is set, the raw value
     * is returned and Translate is skipped. Otherwise Translate.toVSPague is applied when
     * autoTranslate is true. For example, options {from "A", to "X"} turn "A" into "X".
     */
    private static String translateToVSPague(TranslateValue annotation, boolean autoTranslate, String value) {
    	
    	if(value == null) return null;
    	
    	if(Objects.nonNull(annotation) && Objects.nonNull(annotation.options())
    			&& annotation.options().length > 0) {
    		
    		var exists = Arrays.stream(annotation.options())
					.filter((option) -> option.from().equals(value))
					.findFirst()
					.map(TranslateOption::to)
					.orElseGet(() -> {
						// Returning null here is what lets the caller fall through to the
						// autoTranslate step below.
						return annotation.ignoreDefaultTranslation() ? value : null;
					});
			if(Objects.nonNull(exists)) return exists; 
    	}
    	
    	return autoTranslate ? Translate.toVSPague(value) : value;
    }
    
    /**
     * Used when writing JSON, this reverses translateToVSPague by matching the
     * VeSString.AcentoTirar form of the value against each option's to and returning its from.
     * Unlike the reading side, a TranslateValue with no options still goes through that
     * AcentoTirar step, though the result is then unused.
     */
    private static String translateToJson(TranslateValue annotation, boolean autoTranslate, String value) {
    	
    	if(value == null) return null;
    	
    	if(Objects.nonNull(annotation)) {
    		
    		var acentoTirar = VeSString.AcentoTirar(value);
    		
        	if(Objects.nonNull(annotation.options()) && annotation.options().length > 0) {
        		
        		var exists = Arrays.stream(annotation.options())
        				.filter((option) -> option.to().equals(acentoTirar))
        				.findFirst()
        				.map(TranslateOption::from)
        				.orElseGet(() -> {
        					// When there is no match and ignoreDefaultTranslation is set, the
        					// AcentoTirar form is returned, not the original value.
        					return annotation.ignoreDefaultTranslation() ? acentoTirar : null;
        				});
        		
        		if(Objects.nonNull(exists)) return exists;
        	}
    	}
    	
    	// Translate.toJson receives the original value, not its AcentoTirar form.
    	return autoTranslate ? Translate.toJson(value) : value;
    }
}
