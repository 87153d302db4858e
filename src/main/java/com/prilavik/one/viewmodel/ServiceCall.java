/*
 * Describes one server call and turns it into a JSON request. loadParameters copies the fields of
 * the view model action named actionName into parameters. toJsonRequest then writes the app,
 * language, category, method name and optional card id, and uses buildParameters to read each In
 * or Ref parameter's value from the view model. If parameters is still empty when toJsonRequest
 * runs, MethodParams is sent as JSON null. The pending, error and retry fields hold per-send state
 * for the caller.
 */
package com.prilavik.one.viewmodel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.prilavik.one.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceCall
 {

    public ServiceCall() {
        parameters = new ArrayList<>();
    }

     public boolean readOnly;
     public boolean required;
     public boolean cacheable;
     private boolean pending;
     public String languageCode;
     public String objectName;
     public String actionName;
     public String appId;
     public String appVersion;
     public List<FieldDefinition> parameters;
     public int cardId;
     public int categoryApplicationId;

     /**
      * Joins the two names with an underscore: objectName "Order" and actionName "Save" give
      * "Order_Save". A null part is printed as "null".
      */
     public String getMethodName(){
         return objectName + "_" + actionName;
     }

     public int priority;
     public UUID sessionId;

     /**
      * Set per call: true when a card action may be stored and sent later while offline.
      */
     public boolean storeOffline;

     // Reset before every send of the call.
     public Object result;
     public Object error;
     public boolean hasError;
     public String errorDetail;
     public UUID requestId;
     public long timestamp;
     public int retryCount;

     public String prefix;
     public String description;
     public String displayName;

    /**
     * Replaces any earlier list rather than appending to it. The view model must define an action
     * named actionName, because getAction returns whatever the actions map holds for that name.
     */
    public void loadParameters(ViewModel viewModel) {
         parameters = new ArrayList<>();
         FieldSet set = viewModel.getAction(actionName);
         for(FieldDefinition d: set.getFields()){
             parameters.add(d);
         }
    }

     /**
      * A JSONException is only printed, so the caller still gets the request, holding whatever
      * keys were put before the failure. An empty appVersion is sent as JSON null. CardId is left
      * out when it is 0 or negative.
      */
     public JSONObject toJsonRequest(ViewModel viewModel){
        JSONObject request = new JSONObject();
         try {
             request.put("AppId", this.appId);
             request.put("AppVersion", Utils.isNotEmpty(this.appVersion) ? this.appVersion : JSONObject.NULL);
             request.put("LanguageCode", this.languageCode);
             request.put("CategoryApplicationId", this.categoryApplicationId);
             request.put("MethodName", this.getMethodName());
             if (this.cardId > 0) {
                 request.put("CardId", this.cardId);
             }
             request.put("MethodParams", buildParameters(viewModel));
         } catch (JSONException e) {
             e.printStackTrace();
         }
         return request;
     }

    /**
     * Each parameter's default value is a field path looked up with viewModel.getField, so dotted
     * and $root paths work. A parameter whose field is not found is skipped. Only In and Ref
     * parameters are sent; Out and Return are not.
     */
    private Object buildParameters(ViewModel viewModel) throws JSONException {
        JSONObject p = new JSONObject();
        boolean hasParameter = false;
        for(FieldDefinition param: parameters){
            if(param.getType() == ParameterDirection.In || param.getType() == ParameterDirection.Ref){
                AppDataField field = viewModel.getField(param.getDefaultValue());
                if(field != null) {
                    final String name = param.getName();
                    Object value = field.getValue();
                    if(value == null)
                        if(field.isList())
                            value = JSONObject.NULL;
                        else
                            switch (field.getKind()) {
                                case Int:
                                case Double:
                                case Long:
                                case Decimal:
                                    // Every numeric kind, Decimal included, defaults to the
                                    // integer 0. For example, a null Int field mapped to parameter
                                    // "qty" yields {"qty":0}.
                                    value = 0;
                                    break;
                                case Boolean:
                                    value = Boolean.FALSE;
                                    break;
                                default:
                                    value = JSONObject.NULL;
                            }
                    else
                        if(value instanceof ArrayList) {
                            // List elements that are view models are serialized with toJson; other
                            // elements are put into the array as they are.
                            JSONArray array = new JSONArray();
                            for (Object o : (ArrayList<?>) value) {
                               if(o instanceof ViewModel)
                                   o = ((ViewModel) o).toJson();
                               array.put(o);
                            }
                            value = array;
                        }
                        else if(value instanceof ViewModel)
                            value = ((ViewModel) value).toJson();
                   p.put(name, value);
                    hasParameter = true;
                }
            }
        }

        // Returns JSON null instead of an empty object when no parameter field was found.
        return hasParameter ? p : JSONObject.NULL;
    }

     /**
      * A required call can't be stored for later; it must reach the server now.
      */
     public boolean requiresConnection() {
         return required;
     }

     public boolean isPending() {
         return pending;
     }

     public void setPending(boolean pending) {
         this.pending = pending;
     }
 }
