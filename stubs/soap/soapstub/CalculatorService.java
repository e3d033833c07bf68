package soapstub;

/**
 * Stand-in SOAP service for the tests: it stands in for the services that AbstractAxisClient
 * calls. server-config.wsdd beside it deploys it as "CalculatorService" (java:RPC) on Axis 1.4's
 * SimpleAxisServer. Kept to Java 8 bytecode with no lambdas: Axis reads its parameter names.
 */
public class CalculatorService {

    public int add(int a, int b) {
        return a + b;
    }

    public String join(String first, String second) {
        return first + second;
    }
}
