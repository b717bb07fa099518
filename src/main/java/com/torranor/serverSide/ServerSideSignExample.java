package com.torranor.serverSide;

import java.util.Date;

/**
 * Ejemplo de uso: firma un PDF con un almacén de claves y verifica la firma contra el certificado
 * de la autoridad certificadora, mostrando lo que devuelve cada llamada.
 * <p>
 * Uso: ServerSideSignExample documento.pdf almacen.p12 contraseña ca.pem firmado.pdf
 */
public class ServerSideSignExample {

    public static void main(String[] args) {
        String pdf = "digitalSign.PDFDigitalSign";
        ServerSideSign serverSideSign = new ServerSideSign();
        System.out.println("signDocument: "
                + serverSideSign.signDocument(pdf, args[1], args[2], "", args[0], args[4]));
        System.out.println("verifyDigitalSignature: "
                + serverSideSign.verifyDigitalSignature(pdf, args[3], "", "", "", "", args[4], false, new Date()));
        System.out.println("getSignerInformation: "
                + serverSideSign.getSignerInformation(pdf, args[4]).getSubjectDN());
        System.out.println("pdfAllowsChanges: " + serverSideSign.pdfAllowsChanges(args[4]));
    }
}
