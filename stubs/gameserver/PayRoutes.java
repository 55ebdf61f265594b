// Part of the game-server stand-in: orders and their payments. v3/orders creates an order for the logged-in player
// and answers its order number; v3/orders/payments verifies a store payment for an order this server created, for
// that player and product, and marks the order paid. ONE store payments must carry a signature of the purchase JSON
// made with the ONE store licence key the server is configured with (oneStoreLicenseKey, as the game's server
// gets it from the developer console); they are refused while none is configured.
package gameserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class PayRoutes {
    static final int PARAM_ERROR = 50001;
    static final int ORDER_IS_NOT_EXIST = 510024;
    static final int ORDER_EXIST = 510008;

    /** Orders by order number: the CreateOrderInfo fields plus orderNum, userId, status and, once paid, the payment. */
    public static final Map<String, JsonObject> orders = new ConcurrentHashMap<>();
    /** The ONE store licence key (Base64 X.509 RSA public key) ONE store payments are checked with. */
    public static volatile String oneStoreLicenseKey;
    private static final AtomicLong nextOrder = new AtomicLong(1);

    static void register() {
        GameServer.route("POST", "v3/orders", request -> {
            JsonObject player = Accounts.playerOf(request);
            JsonObject order = request.json();
            for (String field : new String[]{"productId", "cpOrderNum", "payMoney", "payCurrency"}) {
                if (request.field(field).isEmpty()) throw new GameServer.Failure(PARAM_ERROR, field + " is required");
            }
            String orderNum = "DZ" + System.currentTimeMillis() + "-" + nextOrder.getAndIncrement();
            order.addProperty("orderNum", orderNum);
            order.addProperty("userId", player.get("userId").getAsString());
            order.addProperty("status", "created");
            orders.put(orderNum, order);
            JsonObject data = new JsonObject();
            data.addProperty("orderNum", orderNum);
            return data;
        });
        GameServer.route("POST", "v3/orders/payments", request -> {
            JsonObject player = Accounts.playerOf(request);
            JsonObject order = orders.get(request.field("orderNum"));
            if (order == null || !order.get("userId").getAsString().equals(player.get("userId").getAsString())) {
                throw new GameServer.Failure(ORDER_IS_NOT_EXIST, "no such order of this player: " + request.field("orderNum"));
            }
            String channelOrderNum = request.field("channelOrderNum");
            String payResult = request.field("payResult");
            if (channelOrderNum.isEmpty() || payResult.isEmpty()) throw new GameServer.Failure(PARAM_ERROR, "no payment");
            if (payResult.startsWith("{")) {
                // Google and ONE store send the store's purchase JSON: it must be for this order's product
                JsonObject purchase = JsonParser.parseString(payResult).getAsJsonObject();
                String productId = purchase.has("productId") ? purchase.get("productId").getAsString() : "";
                if (!productId.equals(order.get("productId").getAsString())) {
                    throw new GameServer.Failure(PARAM_ERROR, "the payment is for " + productId + ", not the order's product");
                }
            }
            if (!request.field("oneStoreVersion").isEmpty() && !oneStoreSigned(payResult, request.field("signature"))) {
                throw new GameServer.Failure(PARAM_ERROR, "the ONE store signature does not verify");
            }
            for (JsonObject o : orders.values()) {
                if (o != order && o.has("channelOrderNum") && o.get("channelOrderNum").getAsString().equals(channelOrderNum)) {
                    throw new GameServer.Failure(ORDER_EXIST, "the payment is used by order " + o.get("orderNum").getAsString());
                }
            }
            synchronized (order) {
                // a paid order accepts the same payment again (a retried verification), no other
                if (order.has("channelOrderNum") && !order.get("channelOrderNum").getAsString().equals(channelOrderNum)) {
                    throw new GameServer.Failure(ORDER_EXIST, "the order is paid already");
                }
                order.addProperty("channelOrderNum", channelOrderNum);
                order.addProperty("payResult", payResult);
                order.addProperty("status", "paid");
            }
            JsonObject data = new JsonObject();
            data.addProperty("orderNum", order.get("orderNum").getAsString());
            return data;
        });
    }

    private static boolean oneStoreSigned(String json, String signature) {
        String key = oneStoreLicenseKey;
        if (key == null || signature.isEmpty()) return false;
        try {
            Signature s = Signature.getInstance("SHA512withRSA");
            s.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(key))));
            s.update(json.getBytes(StandardCharsets.UTF_8));
            return s.verify(Base64.getMimeDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }
}
