/*
 * Sends the crew choice for the current order to the server. buildCrewRequest gathers the crew id,
 * order id and auth token from OrderManager and AuthManager. requestCrew posts them as JSON, and
 * parseCrewResponse turns the reply into a StatusResponse whose success flag becomes the result of
 * sendCrew.
 */
package ru.zenrenix.taxophone.provider.order_provider.remote;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.crewinfo.model.Crew;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.api.CrewOrderIds;
import ru.zenrenix.taxophone.provider.order_provider.models.api.StatusResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order.Order;

public class CrewSender {

    private JsonObject requestCrew(CrewOrderIds value) {
        // The request object is serialised with Gson and parsed back into a JsonObject because the
        // API call takes a JSON tree. The auth token in label is passed alongside the body.
        String crewRequestBuffer = new Gson().toJson(value);

        JsonObject crewRequestJson = (JsonObject) new JsonParser().parse(crewRequestBuffer);
        Response<JsonObject> response = TaxophoneApiClient.getInstance().setCrew(value.label, crewRequestJson);

        if (response == null || response.body() == null) {
            AppLogger.getInstance().logMessage(CrewSender.class, "Не удается выполнить запрос set_crew, " +
                    "response или response.body null");
            return null;
        }

        return response.body();
    }

    private StatusResponse parseCrewResponse(JsonObject crewResponse) {
        return new Gson().fromJson(crewResponse, StatusResponse.class);
    }

    private CrewOrderIds buildCrewRequest() {
        CrewOrderIds crew = new CrewOrderIds();

        // A ready selection sends crew id 0 instead of a specific crew. Otherwise the current crew
        // info supplies the id, and if there is no crew info the request is abandoned.
        if (OrderManager.getInstance().getSelection() != null && OrderManager.getInstance().getSelection().isReady()) {
            crew.crewId = 0;
        } else {
            final Crew crewInfo = OrderManager.getInstance().getCrewInfo();

            if (crewInfo == null) {
                return null;
            }

            crew.crewId = crewInfo.getItemId();
        }

        Order order = OrderManager.getInstance().getOrder();

        if (order == null) {
            return null;
        }

        // The long order id is narrowed to int for the request field.
        crew.orderId = (int) order.getId();

        // Any missing piece (crew info, order or token) yields null, which sendCrew reports as
        // insufficient parameters.
        if (AuthManager.getInstance().getAuthToken() == null) {
            return null;
        }

        crew.label = AuthManager.getInstance().getAuthToken();

        return crew;
    }

    public boolean sendCrew() {
        final CrewOrderIds request = buildCrewRequest();

        if (request != null) {
            JsonObject crewResponse = requestCrew(request);
            // When requestCrew returns null, Gson parses it to null, so the method returns false.
            StatusResponse result = parseCrewResponse(crewResponse);
            return result != null && result.isSuccess();
        }

        AppLogger.getInstance().logMessage(CrewSender.class, "Не удается выполнить запрос set_crew, " +
                "недостаточно параметров");

        return false;
    }
}
