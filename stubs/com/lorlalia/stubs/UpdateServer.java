// Stand-in for the app's update and picture server (DataBaseVersionManager's http://DOMAIN:3000),
// which cannot be had. It serves one waynote.db and one folder of pictures:
//   GET /version.json   {"num": num of that database's versions table, "url": this server's address
//                       of the file, "img_set": the pictures of that database's pictos}
//   GET /waynote.db     the database file
//   GET /picture/NAME?width=W   the picture NAME of the folder scaled to W pixels wide, 404 if unknown
// Run on its own: java -cp ... com.lorlalia.stubs.UpdateServer DATABASE PICTURES_FOLDER [HOST [PORT]]
package com.lorlalia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.imageio.ImageIO;

public class UpdateServer {
    private final HttpServer mServer;
    private final File mDatabase;
    private final File mPictures;
    private final String mAddress;

    public UpdateServer(File database, File pictures, String host, int port) throws IOException {
        mDatabase = database;
        mPictures = pictures;
        mAddress = "http://" + host + ":" + port;
        mServer = HttpServer.create(new InetSocketAddress(host, port), 0);
        mServer.createContext("/version.json", this::version);
        mServer.createContext("/waynote.db", exchange -> send(exchange, 200, "application/octet-stream", Files.readAllBytes(mDatabase.toPath())));
        mServer.createContext("/picture/", this::picture);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void version(HttpExchange exchange) throws IOException {
        StringBuilder json = new StringBuilder();
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + mDatabase.getAbsolutePath());
             Statement statement = db.createStatement()) {
            ResultSet num = statement.executeQuery("SELECT num FROM versions");
            json.append("{\"num\":").append(num.getInt(1)).append(",\"url\":\"").append(mAddress).append("/waynote.db\",\"img_set\":[");
            ResultSet pictures = statement.executeQuery("SELECT picture FROM pictos");
            for (boolean first = true; pictures.next(); first = false) {
                json.append(first ? "" : ",").append('"').append(pictures.getString(1)).append('"');
            }
            json.append("]}");
        } catch (SQLException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes("UTF-8"));
            return;
        }
        send(exchange, 200, "application/json", json.toString().getBytes("UTF-8"));
    }

    private void picture(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/picture/".length());
        File file = new File(mPictures, name);
        BufferedImage image = name.contains("/") || !file.isFile() ? null : ImageIO.read(file);
        if (image == null) {
            send(exchange, 404, "text/plain", ("no picture " + name).getBytes("UTF-8"));
            return;
        }
        String query = exchange.getRequestURI().getQuery();
        int width = query != null && query.startsWith("width=") ? Integer.parseInt(query.substring(6)) : image.getWidth();
        int height = Math.max(1, image.getHeight() * width / image.getWidth());
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(image, 0, 0, width, height, null);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(scaled, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        String host = args.length > 2 ? args[2] : "127.0.0.1";
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 3000;
        new UpdateServer(new File(args[0]), new File(args[1]), host, port);
        System.out.println("Update server on http://" + host + ":" + port + " serving " + args[0]);
    }
}
