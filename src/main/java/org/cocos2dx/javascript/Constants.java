package org.cocos2dx.javascript;

public class Constants {

    // The game's upload server: here the stand-in of stubs/server on this machine.
    public static String stsserver = "http://localhost:8080/upload";
    // The token that the upload server asks of the game.
    public static String imglosef = "rummybors-photo";
}
