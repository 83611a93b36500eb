/*
 * Stand-in for SmartServerAdminDLL.dll and the IA300 server admin keys it drives, which this machine
 * lacks. The attached keys' super PINs come from IA300_SUPERPINS, comma-separated, one a key, with the
 * handles 0, 1, 2, ... in that order; unset, there is no key. A request is
 * "<key id: 16 hex digits>:<user number>:<module states: 16 hex digits>".
 */
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* The super PIN of the key with this handle and its length, or NULL where there is no such key. */
static const char *key_pin(int keyHandle, size_t *len) {
	const char *p = getenv("IA300_SUPERPINS");
	if (!p || !*p || keyHandle < 0)
		return NULL;
	for (; keyHandle > 0; keyHandle--) {
		if (!(p = strchr(p, ',')))
			return NULL;
		p++;
	}
	*len = strcspn(p, ",");
	return p;
}

static int hex8(const char *s, unsigned char *out) {
	unsigned int b;
	for (int i = 0; i < 16; i++)
		if (!isxdigit((unsigned char)s[i]))
			return 0;
	for (int i = 0; i < 8; i++) {
		sscanf(s + 2 * i, "%2x", &b);
		out[i] = (unsigned char)b;
	}
	return 1;
}

static int parse_request(const char *r, unsigned char *keyId, int *userNumber, unsigned char *moduleStates) {
	unsigned char id[8], states[8];
	char *end;
	if (!r || !hex8(r, id) || r[16] != ':' || !isdigit((unsigned char)r[17]))
		return 0;
	long n = strtol(r + 17, &end, 10);
	if (*end != ':' || !hex8(end + 1, states) || end[17])
		return 0;
	memcpy(keyId, id, 8);
	memcpy(moduleStates, states, 8);
	*userNumber = (int)n;
	return 1;
}

static char *put_hex8(char *p, const unsigned char *bytes) {
	for (int i = 0; i < 8; i++)
		p += sprintf(p, "%02X", bytes[i]);
	return p;
}

int IA300ServerFindAll(int *keyHandles, int *keyNumber) {
	size_t len;
	int n = 0;
	for (; key_pin(n, &len); n++)
		keyHandles[n] = n;
	*keyNumber = n;
	return 0;
}

int IA300ServerCheckSuperPin(int keyHandle, const char *superPin) {
	size_t len;
	const char *pin = key_pin(keyHandle, &len);
	return pin && superPin && strlen(superPin) == len && !strncmp(pin, superPin, len) ? 0 : 1;
}

int IA300ServerGetRequestInfo(int keyHandle, const char *request, unsigned char *keyId, int *userNumber,
		unsigned char *moduleStates) {
	size_t len;
	if (!key_pin(keyHandle, &len))
		return 1;
	return parse_request(request, keyId, userNumber, moduleStates) ? 0 : 2;
}

int IA300ServerGenResponse(int keyHandle, const char *suPin, int newUserNumber,
		const unsigned char *newModuleStates, const char *request, char *response) {
	unsigned char keyId[8], moduleStates[8];
	int userNumber;
	if (IA300ServerCheckSuperPin(keyHandle, suPin))
		return 1;
	if (!parse_request(request, keyId, &userNumber, moduleStates))
		return 2;
	char *p = put_hex8(response, keyId);
	p += sprintf(p, ":%d:", newUserNumber);
	put_hex8(p, newModuleStates);
	return 0;
}

int IA300ServerGenResponseEx(int keyHandle, const char *suPin, const char *seckey, int newUserNumber,
		const unsigned char *newModuleStates, const char *request, char *response) {
	int result = IA300ServerGenResponse(keyHandle, suPin, newUserNumber, newModuleStates, request, response);
	if (result == 0)
		sprintf(response + strlen(response), ":%s", seckey);
	return result;
}
