package com.rennemex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Stand-in for the payment and upload servers (not reachable here): a small in-memory HTTP server on
 * 127.0.0.1, port chosen at start. Every reply is computed from the requests before it: orders with
 * a random PIN keyboard encrypted under a fresh AES key, QR payments paid by a GET of their codeUrl,
 * the order query, card payments whose PIN is decoded through the order's keyboard, signatures,
 * balances of paid orders less withdrawals.
 */
public final class PaymentServer {
    private static final String TOKENS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, Long> withdrawn = new HashMap<>();
    private final Map<String, String> accounts = new HashMap<>();

    private static final class Order {
        String id;
        String merchantCode;
        String merchantName;
        String amount;
        String bizCode;
        boolean paid;
        boolean coded;
        JSONObject slip;
        Map<String, Integer> keyboard = new HashMap<>();
        byte[] sign;
    }

    private static final class Refused extends Exception {
        final String code;

        Refused(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private PaymentServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static PaymentServer start() throws IOException {
        return new PaymentServer();
    }

    /** The base address, for RequestUrlConfig.payUrl and uploadUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String body;
        try {
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/pay/")) {
                body = payByCode(path.substring(5));
            } else {
                body = reply(path, new JSONObject(read(exchange.getRequestBody()))).toString();
            }
        } catch (Refused refused) {
            status = "OP404".equals(refused.code) ? 404 : 200;
            body = mate(refused.code, refused.getMessage()).toString();
        } catch (Exception e) {
            status = 400;
            body = mate("OP400", "请求错误").toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject reply(String path, JSONObject req) throws Exception {
        switch (path) {
            case "/rc-server/openpay/createOrder":
                return createOrder(req);
            case "/rc-server/openpay/noCardPay":
                return codeUrl(newOrder(req, true, req.optString("bizCode")));
            case "/rc-server/openpay/unionQRPrepare": {
                Order order = newOrder(req, false, "WK_014");
                return ok().put("result", new JSONObject().put("amount", order.amount)
                        .put("sysOrderId", order.id).put("orderId", order.id));
            }
            case "/rc-server/openpay/unionQRPay":
                return codeUrl(unpaid(req));
            case "/rc-server/openpay/query":
                return query(req);
            case "/rc-server/openpay/cardPay":
                return cardPay(req);
            case "/rc-upload/sign":
                return sign(req);
            case "/rc-server/openpay/queryAccount":
                return ok().put("result", new JSONObject().put("merchantCode", req.optString("merchantCode"))
                        .put("balance", String.valueOf(balance(req.optString("merchantCode")))));
            case "/rc-server/openpay/withdraw":
                return withdraw(req);
            case "/rc-server/openpay/queryWithdrawAccount": {
                String account = accounts.get(req.optString("merchantCode"));
                if (account == null) {
                    throw new Refused("OPW03", "无提现账户");
                }
                return ok().put("result", new JSONObject().put("merchantCode", req.optString("merchantCode"))
                        .put("account", mask(account)));
            }
            default:
                throw new Refused("OP404", "未知接口");
        }
    }

    private static JSONObject mate(String code, String msg) {
        try {
            return new JSONObject().put("mate", new JSONObject().put("code", code).put("msg", msg));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject ok() {
        return mate("0000", "成功");
    }

    private static String amountOf(JSONObject req) throws Refused {
        String amount = req.optString("amount");
        if (!amount.matches("[1-9]\\d{0,11}")) {
            throw new Refused("OPE01", "金额错误");
        }
        return amount;
    }

    /** A new order of req's amount under its sysOrderId, or a fresh id; QR payments need theirs. */
    private Order newOrder(JSONObject req, boolean needsId, String bizCode) throws Refused {
        if (needsId && !bizCode.matches("WK_00[234]")) {
            throw new Refused("OPN02", "不支持的业务类型");
        }
        Order order = new Order();
        order.amount = amountOf(req);
        order.id = req.optString("sysOrderId");
        if (order.id.isEmpty()) {
            if (needsId) {
                throw new Refused("OPN01", "缺少订单号");
            }
            order.id = "SO" + digits(12);
        }
        Order known = orders.get(order.id);
        if (known != null && known.paid) {
            throw new Refused("OPE02", "订单已支付");
        }
        order.merchantCode = req.optString("merchantCode");
        order.merchantName = req.optString("merchantName");
        order.bizCode = bizCode;
        orders.put(order.id, order);
        return order;
    }

    private Order unpaid(JSONObject req) throws Refused {
        Order order = orders.get(req.optString("sysOrderId"));
        if (order == null) {
            throw new Refused("OPQ01", "订单不存在");
        }
        if (order.paid) {
            throw new Refused("OPE02", "订单已支付");
        }
        return order;
    }

    private JSONObject codeUrl(Order order) throws JSONException {
        order.coded = true;
        return ok().put("result", new JSONObject().put("codeUrl", url() + "pay/" + order.id)
                .put("sysOrderId", order.id));
    }

    private JSONObject createOrder(JSONObject req) throws Exception {
        Order order = newOrder(req, false, "CARD");
        List<Integer> digits = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            digits.add(i);
        }
        Collections.shuffle(digits, random);
        JSONArray keys = new JSONArray();
        for (int i = 0; i < 10; i++) {
            String token;
            do {
                token = "" + TOKENS.charAt(random.nextInt(TOKENS.length())) + TOKENS.charAt(random.nextInt(TOKENS.length()));
            } while (order.keyboard.containsKey(token));
            order.keyboard.put(token, digits.get(i));
            String png = Base64.getEncoder().encodeToString(digitPng(digits.get(i)));
            keys.put(new JSONObject().put("order", token).put("indexValue", String.valueOf(i))
                    .put("imgBase64", Base64.getEncoder().encodeToString(deflate(png.getBytes(StandardCharsets.US_ASCII)))));
        }
        JSONObject content = new JSONObject().put("keyboards", keys.toString())
                .put("rndArray", hex(8) + "&" + hex(8)).put("orderValidityPeriod", "300")
                .put("nfcTerminalKey", hex(16)).put("amount", order.amount).put("sysOrderId", order.id)
                .put("orderId", req.optString("merchantOrderId", order.id));
        byte[] key = new byte[16];
        random.nextBytes(key);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return ok().put("aesKey", Base64.getEncoder().encodeToString(key)).put("result",
                Base64.getEncoder().encodeToString(cipher.doFinal(content.toString().getBytes(StandardCharsets.UTF_8))));
    }

    /** The payer scans the QR code that was issued: its order is paid. */
    private String payByCode(String id) throws Exception {
        Order order = orders.get(id);
        if (order == null || order.paid || !order.coded) {
            throw new Refused("OP404", "订单不存在或已支付");
        }
        paid(order, "", "");
        return ok().toString();
    }

    private void paid(Order order, String card, String terminal) throws JSONException {
        Date now = new Date();
        order.paid = true;
        order.slip = new JSONObject().put("amount", order.amount).put("merchantCode", order.merchantCode)
                .put("merchantId", order.merchantCode).put("merchantName", order.merchantName)
                .put("localDate", new SimpleDateFormat("yyyy-MM-dd").format(now))
                .put("localTime", new SimpleDateFormat("HH:mm:ss").format(now))
                .put("dateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now))
                .put("id", order.id).put("payOrderId", order.id).put("payMethod", order.bizCode)
                .put("selectId", digits(6)).put("terminalId", terminal).put("cardNo", mask(card))
                .put("transactionType", "消费").put("bankCardAssociation", card.startsWith("62") ? "银联" : "");
    }

    private JSONObject query(JSONObject req) throws Exception {
        Order order = orders.get(req.optString("sysOrderId"));
        if (order == null) {
            throw new Refused("OPQ01", "订单不存在");
        }
        if (!order.paid) {
            throw new Refused("OPQ84", "订单未支付");
        }
        return ok().put("message", order.slip.toString()).put("result", new JSONObject().put("sysOrderId", order.id));
    }

    private JSONObject cardPay(JSONObject req) throws Exception {
        Order order = unpaid(req);
        if (!"CARD".equals(order.bizCode) || !order.amount.equals(req.optString("amount"))) {
            throw new Refused("OPP03", "订单金额不符");
        }
        String card = cardNumber(req.optString("cardInfo"));
        String password = req.optString("cardPassword");
        if (card == null) {
            throw new Refused("OPP04", "卡信息错误");
        }
        if (!password.isEmpty() && !password.matches("[0-9A-F]{16}")) {
            // 键盘密码: the orders of six keys of this order's keyboard
            if (password.length() != 12) {
                throw new Refused("OPP05", "密码错误");
            }
            for (int i = 0; i < 12; i += 2) {
                if (!order.keyboard.containsKey(password.substring(i, i + 2))) {
                    throw new Refused("OPP05", "密码错误");
                }
            }
        }
        String terminal = req.isNull("sysTerminalCode") ? "" : req.optString("sysTerminalCode");
        paid(order, card, terminal);
        if (req.optString("cardInfo").startsWith("{")) {
            order.slip.put("expiry", track(req.optString("cardInfo")).split("=")[1].substring(0, 4));
        }
        return ok().put("message", order.slip.toString()).put("result", new JSONObject().put("sysOrderId", order.id));
    }

    /** The card number of a reader's card info (track data, hex) or of an NFC read (digits). */
    private static String cardNumber(String cardInfo) throws JSONException {
        if (cardInfo.startsWith("{")) {
            String pan = track(cardInfo).split("=")[0];
            return pan.matches("\\d{12,19}") ? pan : null;
        }
        return cardInfo.matches("\\d{12,19}") ? cardInfo : null;
    }

    private static String track(String cardInfo) throws JSONException {
        String hex = new JSONObject(cardInfo).optString("trkData");
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    private JSONObject sign(JSONObject req) throws Refused {
        Order order = orders.get(req.optString("sysOrderId"));
        byte[] sign = Base64.getDecoder().decode(req.optString("sign"));
        if (order == null || !order.paid) {
            throw new Refused("OPU01", "订单不存在或未支付");
        }
        if (sign.length == 0) {
            throw new Refused("OPU02", "签名为空");
        }
        order.sign = sign;
        return ok();
    }

    private long balance(String merchantCode) {
        long balance = -withdrawn.getOrDefault(merchantCode, 0L);
        for (Order order : orders.values()) {
            if (order.paid && order.merchantCode.equals(merchantCode)) {
                balance += Long.parseLong(order.amount);
            }
        }
        return balance;
    }

    private JSONObject withdraw(JSONObject req) throws Exception {
        String merchantCode = req.optString("merchantCode");
        long amount = Long.parseLong(amountOf(req));
        String account = req.optString("userBankList");
        if (account.isEmpty()) {
            throw new Refused("OPW02", "缺少提现账户");
        }
        if (amount > balance(merchantCode)) {
            throw new Refused("OPW01", "余额不足");
        }
        withdrawn.put(merchantCode, withdrawn.getOrDefault(merchantCode, 0L) + amount);
        accounts.put(merchantCode, account);
        return ok().put("result", new JSONObject().put("amount", String.valueOf(amount))
                .put("balance", String.valueOf(balance(merchantCode))));
    }

    private static String mask(String number) {
        return number.length() < 10 ? number : number.substring(0, 6) + "******" + number.substring(number.length() - 4);
    }

    private String digits(int count) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < count) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02X", random.nextInt(256)));
        }
        return sb.toString();
    }

    private static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        return out.toByteArray();
    }

    /** A key image: the digit in seven segments, black on white, 16 x 24. */
    private static byte[] digitPng(int digit) throws IOException {
        int[][] segments = {{3, 2, 12, 3}, {12, 3, 13, 11}, {12, 12, 13, 20}, {3, 20, 12, 21},
                {2, 12, 3, 20}, {2, 3, 3, 11}, {3, 11, 12, 12}};
        BufferedImage image = new BufferedImage(16, 24, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 24; y++) {
            for (int x = 0; x < 16; x++) {
                boolean on = false;
                for (int s = 0; s < 7; s++) {
                    int[] r = segments[s];
                    on |= (SEGMENTS[digit] >> s & 1) == 1 && x >= r[0] && x <= r[2] && y >= r[1] && y <= r[3];
                }
                image.setRGB(x, y, on ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        return out.toString("UTF-8");
    }
}
