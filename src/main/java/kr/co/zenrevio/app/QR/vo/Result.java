/*
 * Holds the fields of an auth/token result and maps numeric server result codes to Korean
 * user-facing messages. The fields are public and mutable and are filled from outside.
 * getErrorMessage is a static switch that needs no instance and returns a default message for any
 * code it does not list.
 */
package kr.co.zenrevio.app.QR.vo;

public class Result {
    public String ACCESS_TOKEN;
    public String REFRESH_TOKEN;
    public long EXPIRE_TIME;
    /**
     * Starts at -1 so a result whose code was never set can be told apart; -1 is not a listed
     * code, so getErrorMessage gives it the default message.
     */
    public int RESULT_CODE = -1;
    public String JOIN_YN;
    public String DEVICE_TYPE;
    @Override
    public String toString() {
        return "Result{" +
                "ACCESS_TOKEN=" + ACCESS_TOKEN +
                ", REFRESH_TOKEN=" + REFRESH_TOKEN +
                ", EXPIRE_TIME=" + EXPIRE_TIME +
                ", RESULT_CODE=" + RESULT_CODE +
                ", JOIN_YN=" + JOIN_YN +
                ", DEVICE_TYPE=" + DEVICE_TYPE +
                '}';
    }

    /**
     * Starts from the default text and replaces it only when resultCd matches a case. For example,
     * -302 yields the refresh-token-expired message, while 0 or -1 keep the default. The listed
     * codes fall in groups: -1xx authorization code, -2xx service policy, -3xx token handling,
     * -401 token auth method, -5xx access rights, -6xx JSON parsing and encryption, -701 QR
     * generation, and -998 biometric QR.
     */
    public static String getErrorMessage(int resultCd) {
        String errorMessage = "서버 담당자에게 확인 부탁드립니다.";
        switch (resultCd) {
            case -102:
                errorMessage = "Authorization Code 일치하지 않습니다.";
                break;
            case -103:
                errorMessage = "정의되지 않은 Authorization Code 입니다.";
                break;
            case -104:
                errorMessage = "요청한 사용자의 ID 정보가 없습니다.";
                break;

            case -201:
                errorMessage = "서비스(SVC) 정책이 없습니다.";
                break;
            case -202:
                errorMessage = "서비스(SVC)의 SCOPE 정의 되지 않았습니다.";
                break;
            case -203:
                errorMessage = "서비스(SVC)에 가입된 사용자가 아닙니다.";
                break;
            case -204:
                errorMessage = "사용자 정보 동의 내용이 없습니다.";
                break;
            case -205:
                errorMessage = "서비스(SVC)를 입력하셔야 합니다.";
                break;

            // The message tells the user the access token will be reissued with the refresh token;
            // no reissue happens in this method.
            case -301:
                errorMessage = "Access Token 유효기간이 지났습니다. Refresh Token 을 사용하여 Access Token 을 재발급합니다.";
                break;
            case -302:
                errorMessage = "Refresh Token 유효기간이 지났습니다.";
                break;
            case -303:
                errorMessage = "Token 요청 타입이 없습니다.";
                break;
            case -304:
                errorMessage = "AccessToken 검증에 실패하였습니다.";
                break;
            case -305:
                errorMessage = "정의되지 않은 Access Token 입니다.";
                break;
            case -306:
                errorMessage = "정의되지 않은 Refresh Token 입니다.";
                break;
            case -307:
                errorMessage = "서비스(SVC)의 토큰 정책과 맞지 않습니다.";
                break;
            case -308:
                errorMessage = "정의 되지 않은 TOKEN ALGORITHM 입니다.";
                break;
            case -309:
                errorMessage = "서비스의 SECRET 코드가 일치 하지 않습니다.";
                break;
            case -310:
                errorMessage = "요청한 토큰의 값이 없습니다.";
                break;
            case -311:
                errorMessage = "Token 생성에 실패 하였습니다.";
                break;
            case -312:
                errorMessage = "지원하지 않는 암호화 모듈입니다.";
                break;
            case -313:
                errorMessage = "요청하신 서비스의 검증에 실패 하였습니다.";
                break;
            case -314:
                errorMessage = "Token 생성 필수 항목이 없습니다.";
                break;

            case -401:
                errorMessage = "Token 인증 방식이 없습니다.";
                break;

            case -501:
                errorMessage = "리소스 권한이 없습니다.";
                break;
            case -502:
                errorMessage = "비정상적인인 접근 입니다.";
                break;
            case -504:
                errorMessage = "요청 하신 서비스 ID는 제휴사에 속하지 않는 서비스 ID 입니다.";
                break;

            case -600:
                errorMessage = "JSON 파싱에 실패 하였습니다.";
                break;
            case -601:
                errorMessage = "암호화에 실패 하였습니다.";
                break;

            case -701:
                errorMessage = "농협 QR코드생성 에러, 다시 시도 해주세요.";
                break;

            case -998:
                errorMessage = "바이오인증을 위한 QR생성이 불가능 합니다.(해당은행 바이오정보 없음)";
                break;
            // This case sets the same text as the default, so -9999 returns exactly what an
            // unlisted code would.
            case -9999:
                errorMessage = "서버 담당자에게 확인 부탁드립니다.";
                break;
        }
        return errorMessage;
    }
}
