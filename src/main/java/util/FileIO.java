package util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import model.NeuralNetwork;

/**
 * Utility class to facilitate loading/saving operations
 *
 */
public class FileIO {

    /**
     * Reads a file byte by byte, one character per byte.
     */
    public static String readAllText(String path) throws Exception{

        String text = "";

        FileInputStream fis = new FileInputStream(new File(path));

        // Relies on available() to detect the end of the file.
        while (fis.available() > 0) {
            // Each byte becomes one char in the range 0..255, with no charset decoding.
            text += (char)(fis.read()&0xff);
        }

        fis.close();

        return text;
    }

    
    /**
     * Writes the text to a file, one byte per character.
     */
    public static void writeAllText(String path, String text) throws Exception{

        FileOutputStream fos = new FileOutputStream(new File(path));

        for(char c : text.toCharArray()){
            fos.write((byte)c);
            fos.flush();
        }

        fos.close();
    }

    /**
     * Loads an uncompressed network state from the file.
     */
    public static void loadNeuralNetwork(String path, NeuralNetwork network) throws Exception {
        // The compressed flag must match the one used when saving, or loadState reads the wrong
        // bytes.
        loadNeuralNetwork(path, network, false);
    }

    /**
     * Loads a network state from the file, optionally inflating it.
     */
    public static void loadNeuralNetwork(String path, NeuralNetwork network, boolean compressed) throws Exception {
        FileInputStream fis = new FileInputStream(path);
        FileChannelInputStream channelStream = new FileChannelInputStream(fis.getChannel());
        if(compressed) {
            InflaterInputStream iin = new InflaterInputStream(channelStream, new Inflater(), 1024 * 1024 * 4);
            network.loadState(new DataInputStream(iin));
            // Closing the inflater stream also closes channelStream, which closes the channel.
            iin.close();
        }
        else {
            network.loadState(new DataInputStream(channelStream));
            channelStream.close();
        }
        fis.close();
    }

    
    /**
     * Saves the network state to the file uncompressed.
     */
    public static void saveNeuralNetwork(String path, NeuralNetwork network) throws Exception {
        saveNeuralNetwork(path,network,false);
    }

    /**
     * Saves the network state to the file, optionally deflating it.
     */
    public static void saveNeuralNetwork(String path, NeuralNetwork network, boolean compress) throws Exception {
        // Opening the FileOutputStream truncates any existing file at the path.
        FileOutputStream fos = new FileOutputStream(path);
        FileChannelOutputStream channelStream = new FileChannelOutputStream(fos.getChannel());
        if(compress) {
            DeflaterOutputStream dout = new DeflaterOutputStream(channelStream, new Deflater(), 1024 * 1024 * 4);
            network.saveState(new DataOutputStream(dout));
            // Closing finishes the deflate stream and writes the remaining compressed data before
            // fos is closed.
            dout.close();
        }
        else {
            network.saveState(new DataOutputStream(channelStream));
            channelStream.close();
        }
        fos.close();
    }

}
