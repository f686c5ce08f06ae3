package de.cyvelix.util.imageconverter;

public class ConverterException extends Exception {

    public ConverterException(String message) {
        super(message);
    }
}
