/*
 * Stand-in for the remote wallet service at https://wallet.example/matrix-api/v1/, which can't be had
 * here: a small HTTPS server on 127.0.0.1 that answers the calls WalletController makes and keeps its
 * wallets in memory for the life of its process. It prints its port as its first line.
 * Usage: WalletService <PKCS12 key store> <password> [--billing-not-activated]
 */
package com.fenrero.matrix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class WalletService {
  private static final String BASE = "/matrix-api/v1/";
  /** The paid credits that each product grants. */
  private static final Map<String, Integer> PACKS =
    Map.of("matrix_credits_100", 100, "matrix_credits_300", 300, "matrix_credits_700", 700);

  private static final class Wallet {
    final String secret;
    int paid;
    boolean adFree;
    /** Round request ids already allowed, each paid once. */
    final Set<String> rounds = new HashSet<>();
    Wallet(String secret) { this.secret = secret; }
  }

  private final Map<String, Wallet> wallets = new HashMap<>();
  /** Purchase tokens already granted, so a token sent again grants nothing more. */
  private final Set<String> tokens = new HashSet<>();
  private final boolean billingReady;

  private WalletService(boolean billingReady) { this.billingReady = billingReady; }

  public static void main(String[] args) throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(args[0])) { keys.load(input, args[1].toCharArray()); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, args[1].toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS"); tls.init(managers.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext(BASE, new WalletService(!Arrays.asList(args).contains("--billing-not-activated"))::handle);
    server.start();
    System.out.println(server.getAddress().getPort());
  }

  private void handle(HttpExchange exchange) throws IOException {
    int status = 200; JSONObject reply;
    try {
      String id = exchange.getRequestHeaders().getFirst("X-Wallet-ID");
      String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
      if (id == null || !authorization.startsWith("Bearer ")) throw new SecurityException("Wallet credentials are missing");
      reply = answer(exchange.getRequestURI().getPath().substring(BASE.length()), id, authorization.substring(7),
        new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
    } catch (Exception error) {
      status = error instanceof SecurityException ? 403 : 400;
      reply = new JSONObject(Map.of("error", String.valueOf(error.getMessage())));
    }
    byte[] raw = reply.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, raw.length);
    try (OutputStream output = exchange.getResponseBody()) { output.write(raw); }
  }

  private synchronized JSONObject answer(String path, String id, String secret, JSONObject body) throws Exception {
    if (path.equals("wallet/register")) wallets.putIfAbsent(id, new Wallet(secret));
    Wallet wallet = wallets.get(id);
    if (wallet == null) throw new SecurityException("Wallet not found");
    if (!wallet.secret.equals(secret)) throw new SecurityException("Wallet credentials were refused");
    JSONObject reply = new JSONObject();
    switch (path) {
      case "wallet/register": case "wallet": break;
      case "purchase":
        Integer credits = PACKS.get(body.getString("productId"));
        if (credits == null) throw new IllegalArgumentException("Unknown product");
        if (tokens.add(body.getString("purchaseToken"))) { wallet.paid += credits; wallet.adFree = true; }
        break;
      case "round":
        String request = body.getString("requestId");
        if (!wallet.rounds.contains(request)) {
          if (wallet.paid < 1) throw new IllegalStateException("No purchased credits left. Buy a credit pack to play more rounds.");
          wallet.paid--; wallet.rounds.add(request);
        }
        reply.put("allowed", true);
        break;
      case "wallet/delete":
        if (!"DELETE".equals(body.optString("confirm"))) throw new IllegalArgumentException("Deletion was not confirmed");
        wallets.remove(id);
        return reply.put("deleted", true);
      default: throw new IllegalArgumentException("Unknown call");
    }
    return reply.put("walletId", id).put("paidCredits", wallet.paid).put("creditDebt", 0)
      .put("adFree", wallet.adFree).put("billingReady", billingReady);
  }
}
